package com.dravanex.qnble.blemanage.profile;

/**
 * Connection events of a BleManager, in the order a connection goes through them.
 */
public interface BleManagerCallbacks {

    /** connectGatt was called. */
    void onDeviceConnecting();

    /** The link is up; service discovery starts. */
    void onDeviceConnected();

    /** The required services were found; the initial requests start. */
    void onServicesDiscovered();

    /** The initial requests are done. */
    void onDeviceReady();

    /** A disconnect was asked for. */
    void onDeviceDisconnecting();

    /** The link dropped without a disconnect being asked for. */
    void onLinklossOccur();

    /** The connection is over and the GATT client closed. */
    void onDeviceDisconnected();

    /** The connection did not become ready in time. */
    void onConnectTimeout();

    /**
     * errorCode is one of BleManager's ERROR_ codes. An unsupported device is also disconnected,
     * while a discovery error leaves the link up.
     */
    void onError(String message, int errorCode);
}
