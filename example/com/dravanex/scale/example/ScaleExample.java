/*
 * Runs the SDK end to end against a StandInScale on a ScaleHost: scan and collect discovered
 * devices, listen for battery broadcasts, connect to the first device found with a built user,
 * push live weights and a final reading, push two stored records, then disconnect. The anonymous
 * listeners write into the found and stored lists, and later steps read those lists. Each step is
 * followed by host.run so that the work posted on the main looper is delivered before the next
 * step relies on it.
 */
package com.dravanex.scale.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.ScaleHost;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One run of the SDK as an app uses it, against the stand-in scale: scan, connect with a user,
 * weigh, read stored records and the battery, disconnect. Run it with
 * mvn -q test -Dtest=ScaleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

    /**
     * Filled by onDeviceDiscover during the scan; the connect step takes element 0, so at least
     * one advertisement must have been reported by then.
     */
    private final List<QNBleDevice> found = new ArrayList<>();
    /**
     * Filled by onGetStoredScale while connected and read back after the two sendStored calls have
     * been run.
     */
    private final List<QNScaleStoreData> stored = new ArrayList<>();

    @Test
    public void run() {
        // The host's part: permissions, Bluetooth on, services run, main looper.
        ScaleHost host = new ScaleHost();
        Context context = host.app;
        // The scale is set up before scanning so that advertise can later report it with the
        // battery and model values given here.
        StandInScale scale = new StandInScale(context, "C3:00:00:00:00:01", "Scale-A", "0001", false);
        scale.modelByte = 32;
        scale.battery = 76;
        BleDeviceHelper sdk = BleDeviceHelper.getInstance();

        System.out.println("== scan");
        sdk.startScan(context, new QNBleDeviceDiscoveryListener() {
            public void onStartScan() {
                System.out.println("scan started");
            }

            public void onDeviceDiscover(QNBleDevice device) {
                System.out.println("found " + device.getName() + " (" + device.getBluetoothName() + ") " + device.getMac()
                        + " rssi " + device.getRssi() + " model " + device.getModeId());
                found.add(device);
            }

            public void onStopScan() {
                System.out.println("scan stopped");
            }

            public void onScanFail(int code) {
                System.out.println("scan failed: " + code);
            }
        });
        // The scale advertises only after startScan has registered its listener; otherwise the
        // discovery would have no receiver.
        scale.advertise(context, -58);
        host.run(0);
        // Stopping the scan before connecting; the second run delivers onStopScan.
        sdk.stopScan();
        host.run(0);

        // Registered before connecting so that the battery broadcast sent during the session is
        // printed; -1 shows up when the extra is missing.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                System.out.println("battery " + intent.getIntExtra(ScaleBleService.EXTRA_BATTERY_DATA, -1) + " %");
            }
        }, new IntentFilter(ScaleBleService.BROADCAST_GET_BATTERY_DATA));

        System.out.println("== connect");
        // Date(year, month, day) counts the year from 1900 and the month from 0. getYear() - 30 is
        // therefore the year thirty years back, and 4 is May: the birthday is May 20, thirty years
        // ago.
        final QNUser user = sdk.buildUser("user-1", 175, QNUser.MAN, new Date(new Date().getYear() - 30, 4, 20));
        System.out.println(user);
        // found.get(0) throws IndexOutOfBoundsException when the scan reported nothing.
        sdk.connectDevice(context, found.get(0), user, new QNBleConnectionChangeListener() {
            public void onConnecting(QNBleDevice device) {
                System.out.println("connecting");
            }

            public void onConnected(QNBleDevice device) {
                System.out.println("connected");
            }

            public void onServiceSearchComplete(QNBleDevice device) {
                System.out.println("services found");
            }

            public void onDisconnecting(QNBleDevice device) {
                System.out.println("disconnecting");
            }

            public void onDisconnected(QNBleDevice device) {
                System.out.println("disconnected");
            }

            public void onConnectError(QNBleDevice device, int errorCode) {
                System.out.println("connect error " + errorCode);
            }

            public void onScaleStateChange(QNBleDevice device, int state) {
                System.out.println("scale state " + state);
            }
        }, new QNDataListener() {
            public void onGetScaleData(QNBleDevice device, QNScaleData data) {
                System.out.println("measured at " + data.getMeasureTime() + ": " + data.getAllItem());
            }

            public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) {
                // Records are appended rather than printed here, so that the loop below can attach
                // the user before building scale data from them.
                stored.addAll(list);
            }

            public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
                System.out.println("weight " + weight + " kg");
            }
        });
        host.run(0);

        System.out.println("== measure");
        scale.sendHello();
        host.run(300);
        // Three increasing live weights, each followed by its own run so that every
        // onGetUnsteadyWeight is delivered in order.
        for (double weight : new double[]{35.5, 68.9, 70.2}) {
            scale.sendRealTimeWeight(weight);
            host.run(200);
        }
        host.run(1500);
        // The final weight matches the last live weight of 70.2.
        scale.sendFinal(70.2, 500, 450);
        host.run(0);

        System.out.println("== stored records");
        // 24 * 60 * 60 * 1000L is 86,400,000 ms, so the two records are dated three days back and
        // one day back.
        long day = 24 * 60 * 60 * 1000L;
        scale.sendStored(1, 2, new Date(System.currentTimeMillis() - 3 * day), 71.1, 512, 462);
        scale.sendStored(2, 2, new Date(System.currentTimeMillis() - day), 70.6, 506, 457);
        host.run(0);
        for (QNScaleStoreData record : stored) {
            // The user built for the connection is set on each record before generateScaleData is
            // called.
            record.setUser(user);
            System.out.println("stored " + record.getWeight() + " kg at " + record.getMeasureTime()
                    + ": " + record.generateScaleData().getAllItem());
        }

        System.out.println("== disconnect");
        sdk.disconnectDevice(context);
        host.run(0);
        // Read after the run that follows disconnectDevice, so the state printed is the one after
        // the disconnect callbacks.
        System.out.println("connection state " + sdk.getConnectionState());
    }
}
