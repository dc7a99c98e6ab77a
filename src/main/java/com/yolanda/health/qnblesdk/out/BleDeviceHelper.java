/*
 * Keeps one process-wide helper whose receivers turn service broadcasts into the app's listener
 * calls. startScan hands a DeviceReceiver to BleScanService; connectDevice registers a
 * BleEventReceiver for connection events and a DataEventReceiver for weight and stored-data
 * broadcasts, then starts ScaleBleService with the scale's address, the user and the scale type.
 * The receivers and the listeners they were built with stay in fields, so later connects reuse
 * them, and getConnectionState reads the event receiver's state.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DataEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceReceiver;

import java.util.Date;

/**
 * 应用调用SDK的入口: scan for scales, build a user, connect a scale with that user, disconnect,
 * and read the connection state.
 */
public class BleDeviceHelper {

    private static final String SCAN_TAG = "qn-sdk-scan";

    private DeviceReceiver deviceReceiver;
    private BleEventReceiver bleEventReceiver;
    private DataEventReceiver dataEventReceiver;
    /**
     * The listeners the current receivers were built with, compared by reference to decide whether
     * a receiver can be reused.
     */
    private QNBleConnectionChangeListener connectionListener;
    private QNDataListener dataListener;

    private BleDeviceHelper() {
    }

    public static BleDeviceHelper getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A new, empty device for parsing one advertisement.
     */
    public QNBleDevice getDevice() {
        return new QNBleDevice();
    }

    /**
     * Starts a scan with the settings of ConfigManager; the listener hears start, each scale found,
     * and stop or failure.
     */
    public void startScan(Context context, QNBleDeviceDiscoveryListener listener) {
        // The application context lets the receiver and service outlive the caller's Activity.
        Context appContext = context.getApplicationContext();
        // Each call replaces the field, so stopScan reaches only the receiver of the most recent
        // startScan.
        deviceReceiver = new DeviceReceiver(listener, new Handler(Looper.getMainLooper()), appContext);
        BleScanService.startScan(appContext, deviceReceiver, SCAN_TAG);
    }

    public void stopScan() {
        if (deviceReceiver != null) {
            deviceReceiver.stopScan();
        }
    }

    /**
     * @param gender QNUser.MAN or QNUser.WOMAN
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthday) {
        return new QNUser().update(userId, height, gender, birthday);
    }

    /**
     * Connects the scale and measures for the user. Returns false, starting nothing, when the
     * user cannot be used (a gender other than male or female).
     */
    public boolean connectDevice(Context context, QNBleDevice device, QNUser user,
                                 QNBleConnectionChangeListener connectionListener, QNDataListener dataListener) {
        // A null BleUser ends the call before anything is registered or started; a null user
        // throws NullPointerException here.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("BleDeviceHelper", "connectDevice--user refused: " + user);
            return false;
        }
        Context appContext = context.getApplicationContext();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // A new receiver is built when none exists or a different listener object is passed; the
        // same listener only points the existing receiver at the new device.
        if (bleEventReceiver == null || this.connectionListener != connectionListener) {
            if (bleEventReceiver != null) {
                broadcastManager.unregisterReceiver(bleEventReceiver);
                // The event receiver is registered twice, locally for service broadcasts and with
                // the context for adapter state, so both registrations must be removed.
                appContext.unregisterReceiver(bleEventReceiver);
            }
            bleEventReceiver = new BleEventReceiver(connectionListener, device);
            this.connectionListener = connectionListener;
            IntentFilter filter = new IntentFilter(BleProfileService.BROADCAST_CONNECTION_STATE);
            filter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
            filter.addAction(BleProfileService.BROADCAST_DEVICE_READY);
            filter.addAction(BleProfileService.BROADCAST_ERROR);
            filter.addAction(BleProfileService.BROADCAST_CONNECT_OUTTIME);
            broadcastManager.registerReceiver(bleEventReceiver, filter);
            // Bluetooth on/off changes are system broadcasts, which LocalBroadcastManager does not
            // deliver, hence this second registration.
            appContext.registerReceiver(bleEventReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            bleEventReceiver.setDevice(device);
        }
        // Same reuse rule as above; a reused data receiver is given both the new device and the
        // new user.
        if (dataEventReceiver == null || this.dataListener != dataListener) {
            if (dataEventReceiver != null) {
                broadcastManager.unregisterReceiver(dataEventReceiver);
            }
            dataEventReceiver = new DataEventReceiver(device, user, dataListener);
            this.dataListener = dataListener;
            IntentFilter filter = new IntentFilter(ScaleBleService.BROADCAST_GET_REAL_TIME_WEIGHT);
            filter.addAction(ScaleBleService.BROADCAST_GET_REAL_TIME_DATA);
            filter.addAction(ScaleBleService.BROADCAST_GET_STORE_DATA);
            broadcastManager.registerReceiver(dataEventReceiver, filter);
        } else {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(user);
        }
        Intent intent = new Intent(appContext, ScaleBleService.class);
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getMac());
        intent.putExtra(ScaleBleService.EXTRA_USER, bleUser);
        intent.putExtra(ScaleBleService.EXTRA_ALGORITHM, device.getScaleType());
        appContext.startService(intent);
        return true;
    }

    /**
     * A start intent without a user makes the service disconnect and stop.
     */
    public void disconnectDevice(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.startService(new Intent(appContext, ScaleBleService.class));
    }

    /**
     * The last connection state the SDK reported, 0 when it has not connected.
     */
    public int getConnectionState() {
        return bleEventReceiver == null ? 0 : bleEventReceiver.getConnectionState();
    }

    /**
     * The holder class creates the instance when getInstance first touches it, and class
     * initialisation runs only once.
     */
    private static class SingletonHolder {
        private static BleDeviceHelper instance = new BleDeviceHelper();
    }
}
