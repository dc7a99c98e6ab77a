/*
 * Turns connection broadcasts from the BLE profile service into callbacks on a connection listener
 * for a single bound device, and records a coarse connection state that getConnectionState
 * returns. On each broadcast, onReceive first resets the state to disconnected, then sets it from
 * the action and, for connection-state broadcasts, from the integer extra. Scale measurement
 * phases arrive through the same extra, count as connected and are passed on with
 * onScaleStateChange. A device must be bound through the constructor or setDevice before
 * broadcasts arrive; otherwise they are logged and dropped.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

public class BleEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNBleConnectionChangeListener listener;
    /**
     * Reflects only the latest broadcast, not a history; before any broadcast it holds the int
     * default 0.
     */
    private int connectionState;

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
        // The reset is needed because some actions never assign the state: after a connect
        // timeout, an adapter state change or an unknown action, getConnectionState reports
        // STATE_DISCONNECTED even if the previous broadcast left it connected.
        connectionState = BleProfileService.STATE_DISCONNECTED;
        // The intent must carry an action, because a switch on a null String throws
        // NullPointerException; the listener must also be non-null, since every callback below is
        // called without a check.
        switch (intent.getAction()) {
            case BleProfileService.BROADCAST_SERVICES_DISCOVERED:
                // Discovered services count only as connecting; the state becomes connected only
                // on device-ready or on a STATE_CONNECTED extra.
                connectionState = BleProfileService.STATE_CONNECTING;
                listener.onServiceSearchComplete(device);
                break;
            case BleProfileService.BROADCAST_DEVICE_READY:
                // Device-ready updates the state but sends no callback.
                connectionState = BleProfileService.STATE_CONNECTED;
                break;
            case BleProfileService.BROADCAST_CONNECTION_STATE:
                // A missing extra defaults to disconnected, which leads to onDisconnected.
                int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
                switch (state) {
                    // Link loss sends the same onDisconnecting callback as an orderly disconnect,
                    // but records the state as disconnected rather than disconnecting.
                    case BleProfileService.STATE_LINK_LOSS:
                        connectionState = BleProfileService.STATE_DISCONNECTED;
                        listener.onDisconnecting(device);
                        break;
                    case BleProfileService.STATE_DISCONNECTED:
                        connectionState = BleProfileService.STATE_DISCONNECTED;
                        listener.onDisconnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTED:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onConnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTING:
                        connectionState = BleProfileService.STATE_CONNECTING;
                        listener.onConnecting(device);
                        break;
                    case BleProfileService.STATE_DISCONNECTING:
                        connectionState = BleProfileService.STATE_DISCONNECTING;
                        listener.onDisconnecting(device);
                        break;
                    // Each measurement phase records connected and passes its own constant on
                    // unchanged.
                    case ScaleBleService.STATE_START_MEASURE:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_START_MEASURE);
                        break;
                    case ScaleBleService.STATE_REAL_TIME:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_REAL_TIME);
                        break;
                    case ScaleBleService.STATE_BODYFAT:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_BODYFAT);
                        break;
                    case ScaleBleService.STATE_HEART_RATE:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_HEART_RATE);
                        break;
                    case ScaleBleService.STATE_MEASURE_COMPLETED:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_MEASURE_COMPLETED);
                        break;
                    case ScaleBleService.STATE_HAS_MEASURE_BODYFAT:
                        connectionState = BleProfileService.STATE_CONNECTED;
                        listener.onScaleStateChange(device, ScaleBleService.STATE_HAS_MEASURE_BODYFAT);
                        break;
                    // Any other state value sends no callback and leaves the state disconnected
                    // from the reset.
                    default:
                        break;
                }
                break;
            case BleProfileService.BROADCAST_ERROR:
                // An error records disconnecting and passes the numeric code (0 when the extra is
                // absent) to onConnectError; the message is only logged.
                connectionState = BleProfileService.STATE_DISCONNECTING;
                int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
                String errorMsg = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMsg);
                listener.onConnectError(device, errorCode);
                break;
            case BleProfileService.BROADCAST_CONNECT_OUTTIME:
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                // A timeout reports a fixed overtime code from CheckStatus instead of reading an
                // extra, and leaves the state at disconnected.
                listener.onConnectError(device, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                break;
            // Adapter on/off changes are received but send no callback.
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                break;
            default:
                break;
        }
    }

    /**
     * Returns the value set by the most recent onReceive call that got past the null checks.
     */
    public int getConnectionState() {
        return connectionState;
    }
}
