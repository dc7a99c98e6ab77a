/*
 * Shares one connection setup among the measurement and stored-record tests: a fresh host per
 * test, listeners that log connection and weight events into one ordered list and keep the latest
 * result and stored batch, and a teardown that clears singleton state so settings from one test
 * never reach the next. Tests build a scale, connect it, then push frames and run the host.
 */
package com.yolanda.health.qnblesdk;

import android.bluetooth.BluetoothAdapter;

import com.dravanex.scale.ScaleHost;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.level.LevelEvaluatorProvider;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A connected session with the stand-in scale for the connection tests: listeners that record
 * what the SDK reports, and the expected values for a man of 175 cm, 30 years.
 */
public abstract class ScaleTestSupport {

    /**
     * Date's deprecated constructor takes years since 1900, as getYear returns, so this is 1
     * January thirty years before the current year and the user is 30 all year.
     */
    static final Date BIRTHDAY = new Date(new Date().getYear() - 30, 0, 1);

    ScaleHost host;
    final List<String> events = new ArrayList<>();
    QNScaleData result;
    /**
     * Stays null until the SDK delivers a stored batch; tests assert null to show nothing arrived.
     */
    List<QNScaleStoreData> stored;

    final QNBleConnectionChangeListener connection = new QNBleConnectionChangeListener() {
        public void onConnecting(QNBleDevice d) { events.add("connecting"); }
        public void onConnected(QNBleDevice d) { events.add("connected"); }
        public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
        public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
        public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
        public void onConnectError(QNBleDevice d, int code) { events.add("error " + code); }
        public void onScaleStateChange(QNBleDevice d, int state) { events.add("state " + state); }
    };

    final QNDataListener data = new QNDataListener() {
        public void onGetScaleData(QNBleDevice d, QNScaleData scaleData) { result = scaleData; }
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored = list; }
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
    };

    @Before
    public void setUp() {
        host = new ScaleHost();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // The helper is a singleton that outlives this test's application, which holds its receiver.
        Field receiver = BleDeviceHelper.class.getDeclaredField("bleEventReceiver");
        receiver.setAccessible(true);
        receiver.set(BleDeviceHelper.getInstance(), null);
        // Config, resistance adapter and level evaluator are singletons too; nulling them undoes
        // what the unit, adjuster and level tests install.
        ScaleConfigManager.getInstance().setScaleConfig(null);
        ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
        LevelEvaluatorProvider.getInstance().setEvaluator(null);
    }

    StandInScale scale(int modelByte, boolean holtek) {
        StandInScale scale = new StandInScale(host.app, "C2:00:00:00:00:01", "Scale-A", "0001", holtek);
        scale.modelByte = modelByte;
        return scale;
    }

    /** Finds the scale as the app does and connects it for a man of 175 cm, 30 years. */
    QNBleDevice connect(StandInScale scale) {
        // RSSI -50 and the scale's own advertisement go through the same buildDevice path the scan
        // uses.
        QNBleDevice device = BleDeviceHelper.getInstance().getDevice().buildDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scale.address), -50, scale.advertisement());
        QNUser user = BleDeviceHelper.getInstance().buildUser("u1", 175, QNUser.MAN, BIRTHDAY);
        BleDeviceHelper.getInstance().connectDevice(host.app, device, user, connection, data);
        host.run(0);
        return device;
    }

    /**
     * Computes what the SDK should report for the same user as connect, with the given weight and
     * resistances; SDK results are compared against these values.
     */
    static BleScaleData expected(double weight, int r50, int r500) {
        BleUser user = new BleUser();
        user.setGender(1);
        user.setHeight(175);
        user.setBirthday(BIRTHDAY);
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(r50);
        data.setResistance500(r500);
        data.init(4, user);
        return data;
    }
}
