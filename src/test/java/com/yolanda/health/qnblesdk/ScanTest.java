package com.yolanda.health.qnblesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.ScaleHost;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.manager.DeviceInfoManager;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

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
        // Duration 0 keeps the scan running until stopScan, duplicates are reported once and the
        // screen byte is ignored; each test starts from these.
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
        // Advertises the scale service, but its model is outside the table and its name no scale's.
        new StandInScale(host.app, "C1:00:00:00:00:03", "Kettle", "BEEF", false).advertise(host.app, -40);
        host.run(0);
        BleDeviceHelper.getInstance().stopScan();
        host.run(0);
        // Reported names come from the internal model, not the Bluetooth name: model 0001 becomes
        // "BodyScale A1" and 0002 "BodyScale B2".
        assertEquals(Arrays.asList("start", "BodyScale A1@C1:00:00:00:00:01", "BodyScale B2@C1:00:00:00:00:02", "stop"), events);
    }

    /** Scans once with the config, advertising the scale twice, and lets the given time pass. */
    private List<String> scanWith(int duration, boolean allowDuplicates, boolean onlyScreenOn, int screenByte, long millis) {
        QNConfig config = ConfigManager.getInstance().getConfig();
        config.setDuration(duration);
        config.setAllowDuplicates(allowDuplicates);
        config.setOnlyScreenOn(onlyScreenOn);
        StandInScale scale = new StandInScale(host.app, "C1:00:00:00:00:01", "Scale-A", "0001", false);
        scale.screenByte = screenByte;
        // Events from earlier scans, including a late stop, are cleared so the list holds only
        // this scan.
        events.clear();
        BleDeviceHelper.getInstance().startScan(host.app, listener);
        // Two identical advertisements make the duplicate setting visible: one discovery when it
        // is off, two when it is on.
        scale.advertise(host.app, -50);
        scale.advertise(host.app, -50);
        host.run(millis);
        return new ArrayList<>(events);
    }

    @Test
    public void configDecidesDurationDuplicatesAndScreenFilter() {
        String found = "BodyScale A1@C1:00:00:00:00:01";
        // A 1000 ms duration still runs past 2999 ms and stops on the next millisecond, while 5000
        // ms stops at exactly 5000, so shorter durations are stretched to 3000 ms.
        assertEquals(Arrays.asList("start", found), scanWith(1000, false, false, 0, 2999));
        host.run(1);
        assertEquals("stop", events.get(events.size() - 1));
        assertEquals(Arrays.asList("start", found), scanWith(5000, false, false, 0, 4999));
        host.run(1);
        assertEquals("stop", events.get(events.size() - 1));
        // Duration 0 sets no stop: after ten minutes the scan is still running, so it is stopped
        // by hand before the next scan.
        assertEquals(Arrays.asList("start", found), scanWith(0, false, false, 0, 600000));
        BleDeviceHelper.getInstance().stopScan();
        assertEquals(Arrays.asList("start", found, found), scanWith(0, true, false, 0, 0));
        BleDeviceHelper.getInstance().stopScan();
        // With only-screen-on set, a screen byte of 1 hides the scale even with duplicates
        // allowed, and byte 0 lets it through.
        assertEquals(Arrays.asList("start"), scanWith(0, true, true, 1, 0));
        BleDeviceHelper.getInstance().stopScan();
        assertEquals(Arrays.asList("start", found), scanWith(0, false, true, 0, 0));
    }

    @Test
    public void scanFailsWhenBluetoothIsOff() {
        // With the adapter off, the failure code is the only event and onStartScan is never
        // called.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleDeviceHelper.getInstance().startScan(host.app, listener);
        host.run(0);
        assertEquals(Arrays.asList("fail " + BleScanService.SCAN_FAIL_BLUETOOTH_DISABLED), events);
    }

    private QNBleDevice build(String name, String model, boolean scaleService) {
        StandInScale scale = new StandInScale(host.app, "C1:00:00:00:00:09", name, model, false);
        byte[] advertisement = scale.advertisement();
        if (!scaleService) {
            // Index 5 is the low byte of the 16-bit service UUID written by advertisement():
            // clearing it turns 0xFFE0 into 0xFF00, so the scale service is no longer advertised.
            advertisement[5] = 0x00;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scale.address);
        // buildDevice returns null for an advertisement it does not accept.
        return BleDeviceHelper.getInstance().getDevice().buildDevice(device, -70, advertisement);
    }

    @Test
    public void connectOtherLetsUnknownModelsThroughByName() {
        QNBleDevice known = build("Scale-A", "0002", true);
        // The name comes from model 0002 although the Bluetooth name says Scale-A, which stays
        // available through getBluetoothName.
        assertEquals("BodyScale B2", known.getName());
        assertEquals(-70, known.getRssi());
        assertEquals("Scale-A", known.getBluetoothName());
        assertNull(build("Scale-A", "0002", false));
        // At 1, an unknown model is built as a generic "Body Scale" when its name is QN-Scale but
        // refused when it is Kettle.
        DeviceInfoManager.connectOtherDevices = 1;
        assertEquals("Body Scale", build("QN-Scale", "BEEF", true).getName());
        assertNull(build("Kettle", "BEEF", true));
        // At 0, unknown models are refused whatever their name, while a known model is still built
        // under any name.
        DeviceInfoManager.connectOtherDevices = 0;
        assertNull(build("QN-Scale", "BEEF", true));
        assertNotNull(build("Kettle", "0001", true));
        // The field is static, so it is set to 1 again before later tests run.
        DeviceInfoManager.connectOtherDevices = 1;
    }
}
