package com.yolanda.health.qnblesdk.constant;

/**
 * Error codes reported to QNBleConnectionChangeListener.onConnectError.
 */
public enum CheckStatus {

    /** The connection did not complete in time. */
    ERROR_BLE_CONNECT_OVERTIME(1005);

    /**
     * Listeners get this fixed number, not the ordinal.
     */
    private final int code;

    CheckStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
