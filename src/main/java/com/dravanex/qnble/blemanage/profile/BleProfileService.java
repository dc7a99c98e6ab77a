/*
 * Android Service that holds one BLE connection per start. onStartCommand reads the device address
 * from the intent, builds a fresh manager from initializeManager, registers itself as the
 * manager's callbacks and connects. Manager events come back through the BleManagerCallbacks
 * methods and go out as local broadcasts, each tagged with the address. A finished connection
 * calls stopSelf, and onDestroy closes the manager.
 */
package com.dravanex.qnble.blemanage.profile;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * A service that holds one BLE connection: it connects to the address in its start intent and
 * publishes the connection events as local broadcasts carrying that address.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {

    /**
     * Actions of the local broadcasts; each one carries EXTRA_DEVICE_ADDRESS.
     */
    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";

    /**
     * Values sent in EXTRA_CONNECTION_STATE with BROADCAST_CONNECTION_STATE.
     */
    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Replaced on each start and stamped on every broadcast.
     */
    protected String mDeviceAddress;
    protected boolean mConnected;

    private BleManager<BleManagerCallbacks> mBleManager;

    /**
     * The manager of this profile; called for every connection the service starts.
     */
    @SuppressWarnings("rawtypes")
    protected abstract BleManager initializeManager();

    /**
     * No binding is offered; clients start the service and listen for its broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra must hold a valid address: getRemoteDevice throws IllegalArgumentException
        // otherwise.
        mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        QNLogUtils.logAndWrite("BleProfileService", "connect " + mDeviceAddress);
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBleManager.connect(bluetoothManager.getAdapter().getRemoteDevice(mDeviceAddress));
        // START_NOT_STICKY: the system does not recreate the service after killing it, so no
        // redelivery ever arrives without an address.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when the service is destroyed before any start.
        if (mBleManager != null) {
            mBleManager.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceConnecting() {
        sendConnectionState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        sendConnectionState(STATE_CONNECTED);
    }

    @Override
    public void onServicesDiscovered() {
        sendLocalBroadcast(new Intent(BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        sendLocalBroadcast(new Intent(BROADCAST_DEVICE_READY));
    }

    @Override
    public void onDeviceDisconnecting() {
        sendConnectionState(STATE_DISCONNECTING);
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        sendConnectionState(STATE_LINK_LOSS);
    }

    /**
     * The service ends with its connection; onDestroy tells the listeners.
     */
    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        // Ends the service with the connection; onDestroy then calls close on the manager.
        stopSelf();
    }

    @Override
    public void onConnectTimeout() {
        sendLocalBroadcast(new Intent(BROADCAST_CONNECT_OUTTIME));
    }

    @Override
    public void onError(String message, int errorCode) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Added here so that receivers of any of these broadcasts can tell which device sent it.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
