/*
 * Static helper for LE scanning through BluetoothAdapter. startScan registers the caller's
 * receiver under a tag, stops whatever scan was running and starts a new one. Each advertisement
 * it hears is parsed into a ScanRecord and broadcast as a ScanResult; start, stop and failures are
 * broadcast too. A single scanCallback is shared by all tags, so starting a scan under any tag
 * ends the previous scan.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the LE scan through BluetoothAdapter and reports it as local broadcasts to the receiver
 * registered under a tag: start, each advertisement as a ScanResult, stop, and failures.
 */
public class BleScanService {

    /**
     * Actions the registered receiver is subscribed to; EXTRA_DATA carries the ScanResult of
     * ACTION_DEVICE_APPEAR.
     */
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    /** Bluetooth is missing or switched off. */
    public static final int SCAN_FAIL_BLUETOOTH_DISABLED = 1;
    /** The adapter refused to start the scan. */
    public static final int SCAN_FAIL_START = 2;

    /**
     * At most one receiver per tag; a new start under the same tag unregisters the old one.
     */
    private static final Map<String, BroadcastReceiver> receivers = new HashMap<>();
    /**
     * The running scan's callback, or null when nothing is scanning.
     */
    private static BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * Registers the receiver under the tag, replacing an earlier one, and starts the scan.
     */
    public static void startScan(Context context, BroadcastReceiver receiver, String tag) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver old = receivers.put(tag, receiver);
        if (old != null) {
            broadcastManager.unregisterReceiver(old);
        }
        IntentFilter filter = new IntentFilter(ACTION_START_SCAN);
        filter.addAction(ACTION_DEVICE_APPEAR);
        filter.addAction(ACTION_STOP_SCAN);
        filter.addAction(ACTION_SCAN_FAIL);
        // Registered before the adapter checks, so the receiver also gets ACTION_SCAN_FAIL.
        broadcastManager.registerReceiver(receiver, filter);

        BluetoothAdapter adapter = getAdapter(context);
        // Any running scan is stopped before checking the adapter, so a failed start also leaves
        // nothing scanning.
        stopLeScan(adapter);
        if (adapter == null || !adapter.isEnabled()) {
            sendScanFail(broadcastManager, SCAN_FAIL_BLUETOOTH_DISABLED);
            return;
        }
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
                // Advertisements that do not parse are dropped without a broadcast.
                ScanRecord record = ScanRecord.parseFromBytes(bytes);
                if (record == null) {
                    return;
                }
                Intent intent = new Intent(ACTION_DEVICE_APPEAR);
                intent.putExtra(EXTRA_DATA, new ScanResult(device, record, rssi));
                broadcastManager.sendBroadcast(intent);
            }
        };
        if (!adapter.startLeScan(scanCallback)) {
            // Cleared so that a later stopLeScan does not try to stop a scan that never started.
            scanCallback = null;
            sendScanFail(broadcastManager, SCAN_FAIL_START);
            return;
        }
        QNLogUtils.log("BleScanService", "startScan:" + tag);
        broadcastManager.sendBroadcast(new Intent(ACTION_START_SCAN));
    }

    /**
     * Stops the scan, tells the receiver so at once and unregisters it.
     */
    public static void stopScan(Context context, BroadcastReceiver receiver, String tag) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        stopLeScan(getAdapter(context));
        QNLogUtils.log("BleScanService", "stopScan:" + tag);
        // Delivered synchronously so that the receiver gets it before the unregister below; an
        // async broadcast would arrive after the receiver was removed.
        broadcastManager.sendBroadcastSync(new Intent(ACTION_STOP_SCAN));
        // The tag is released only when it still maps to this receiver, so stopping with a stale
        // receiver keeps a newer registration's entry.
        if (receivers.get(tag) == receiver) {
            receivers.remove(tag);
        }
        broadcastManager.unregisterReceiver(receiver);
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private static void stopLeScan(BluetoothAdapter adapter) {
        if (scanCallback != null && adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        // Cleared even without an adapter, so that the next start begins clean.
        scanCallback = null;
    }

    private static void sendScanFail(LocalBroadcastManager broadcastManager, int type) {
        Intent intent = new Intent(ACTION_SCAN_FAIL);
        intent.putExtra(EXTRA_SCAN_FAIL_TYPE, type);
        broadcastManager.sendBroadcast(intent);
    }
}
