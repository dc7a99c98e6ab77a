package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * Turns connection broadcasts into listener callbacks and remembers the last state it derived,
 * which getConnectionState returns.
 */
public class BleEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNBleConnectionChangeListener listener;
    private int connectionState;

    /**
     * The listener is never null-checked in onReceive, so a null listener throws on the first
     * event that reaches a callback.
     */
    public BleEventReceiver(QNBleConnectionChangeListener listener, QNBleDevice device) {
        this.listener = listener;
        this.device = device;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (device == null) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // This is reset on every intent, so unrecognised actions and unknown state codes leave the
        // state at 0.
        connectionState = 0;
        // Switching on a String throws if the intent has no action.
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                connectionState = 2;
                listener.onServiceSearchComplete(device);
                break;
            case "com.dravanex.ble.DEVICE_READY":
                connectionState = 1;
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (state) {
                    // Both -1 and 3 report onDisconnecting, but -1 records state 0 and 3 records
                    // state 3.
                    case -1:
                        connectionState = 0;
                        listener.onDisconnecting(device);
                        break;
                    case 0:
                        connectionState = 0;
                        listener.onDisconnected(device);
                        break;
                    case 1:
                        connectionState = 1;
                        listener.onConnected(device);
                        break;
                    case 2:
                        connectionState = 2;
                        listener.onConnecting(device);
                        break;
                    case 3:
                        connectionState = 3;
                        listener.onDisconnecting(device);
                        break;
                    // Codes 5 to 10 are passed through unchanged as scale state changes and count
                    // as connected.
                    case 5:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 5);
                        break;
                    case 6:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 6);
                        break;
                    case 7:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 7);
                        break;
                    case 8:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 8);
                        break;
                    case 9:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 9);
                        break;
                    case 10:
                        connectionState = 1;
                        listener.onScaleStateChange(device, 10);
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                connectionState = 3;
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMsg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMsg);
                listener.onConnectError(device, errorCode);
                break;
            // A timeout does not change the state, so it stays at 0 from the reset above.
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                listener.onConnectError(device, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                break;
            // Adapter state changes are received but only clear the state to 0.
            case "android.bluetooth.adapter.action.STATE_CHANGED":
                break;
            default:
                break;
        }
    }

    public int getConnectionState() {
        return connectionState;
    }
}
