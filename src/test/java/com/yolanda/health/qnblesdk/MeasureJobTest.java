package com.yolanda.health.qnblesdk;

import com.dravanex.scale.ScaleHost;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MeasureJobTest {

    private ScaleHost host;
    private final List<String> events = new ArrayList<>();
    private QNScaleData result;
    private List<QNScaleStoreData> stored;

    private final QNBleConnectionChangeListener connection = new QNBleConnectionChangeListener() {
        public void onConnecting(QNBleDevice d) { events.add("connecting"); }
        public void onConnected(QNBleDevice d) { events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
        public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
        public void onScaleStateChange(QNBleDevice d, int state) { events.add("state " + state); }
    };

    private final QNDataListener data = new QNDataListener() {
        public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { result = scaleData; }
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored = list; }
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
    };

    @Before
    public void setUp() {
        host = new ScaleHost();
    }

    private QNBleDevice connect(StandInScale scale) {
        QNBleDevice device = BleDeviceHelper.getInstance().getDevice().buildDevice(
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scale.address), -50, scale.advertisement());
        QNUser user = BleDeviceHelper.getInstance().buildUser("u1", 175, QNUser.MAN, new Date(90, 0, 1));
        BleDeviceHelper.getInstance().connectDevice(host.app, device, user, connection, data);
        host.run(0);
        return device;
    }

    @Test
    public void measureReachesTheListener() {
        StandInScale scale = new StandInScale(host.app, "C2:00:00:00:00:01", "Scale-A", "0001", false);
        connect(scale);
        scale.sendHello();
        host.run(500);
        scale.sendRealTimeWeight(70.2);
        host.run(2000);
        scale.sendFinal(70.2, 500, 450);
        host.run(0);
        System.out.println(events);
        System.out.println(scale.writes.size());
        assertNotNull(result);
        System.out.println(result.getAllItem());
    }
}
