package com.yolanda.health.qnblesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dravanex.scale.ScaleHost;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    private ScaleHost host;
    private final List<String> events = new ArrayList<>();
    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        public void onStartScan() {
            events.add("start");
        }

        public void onDeviceDiscover(QNBleDevice device) {
            events.add(device.getName() + "@" + device.getMac());
        }

        public void onStopScan() {
            events.add("stop");
        }

        public void onScanFail(int code) {
            events.add("fail " + code);
        }
    };

    @Before
    public void setUp() {
        host = new ScaleHost();
        QNConfig config = ConfigManager.getInstance().getConfig();
        config.setDuration(0);
        config.setAllowDuplicates(false);
        config.setOnlyScreenOn(false);
    }

    @Test
    public void scanFindsTheScalesAndStops() {
        StandInScale a = new StandInScale(host.app, "C1:00:00:00:00:01", "Scale-A", "0001", false);
        StandInScale b = new StandInScale(host.app, "C1:00:00:00:00:02", "Scale-B", "0002", true);
        BleDeviceHelper.getInstance().startScan(host.app, listener);
        a.advertise(host.app, -50);
        b.advertise(host.app, -60);
        BluetoothDevice lamp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C1:00:00:00:00:03");
        BluetoothAdapter.LeScanCallback callback = org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        callback.onLeScan(lamp, -40, new byte[]{2, 1, 6, 5, 9, 'L', 'a', 'm', 'p'});
        host.run(0);
        BleDeviceHelper.getInstance().stopScan();
        host.run(0);
        assertEquals(Arrays.asList("start", "BodyScale A1@C1:00:00:00:00:01", "BodyScale B2@C1:00:00:00:00:02", "stop"), events);
    }
}
