package com.yolanda.health.qnblesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.level.LevelEvaluator;
import com.dravanex.scale.level.LevelEvaluatorProvider;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest extends ScaleTestSupport {

    @Test
    public void measureReachesTheListener() throws InterruptedException {
        StandInScale scale = scale(0x01, false);
        connect(scale);
        scale.sendHello();
        // The 300 ms run lets the SDK handle the 0x12 frame before any weight arrives.
        host.run(300);
        scale.sendRealTimeWeight(70.2);
        host.run(1500);
        // The scale held the weight long enough for impedance by the wall clock, sending it again
        // as it does while the user stands still.
        Thread.sleep(4500);
        scale.sendRealTimeWeight(70.2);
        scale.sendFinal(70.2, 500, 450);
        host.run(0);
        // Settling weights are logged into the same list as connection events, so the order shows
        // each weight falling between scale state changes; the numbers are the raw values passed
        // to onScaleStateChange.
        assertEquals(Arrays.asList("connecting", "connected", "services", "state 5", "state 6", "weight 70.2",
                "state 7", "state 6", "weight 70.2", "state 10", "state 9"), events);
        // The helper reports 1 while the link is up; the disconnect test expects 0 after each kind
        // of teardown.
        assertEquals(1, BleDeviceHelper.getInstance().getConnectionState());
        BleScaleData expected = expected(70.2, 500, 450);
        // A final frame with both resistances yields 17 items; the checks below pick item types 1,
        // 3, 6, 9 and 15 and compare them with BleScaleData computed directly for the same user.
        assertEquals(17, result.getAllItem().size());
        assertEquals(70.2, result.getItemValue(1), 0);
        assertEquals(expected.getBodyfat(), result.getItemValue(3), 0);
        assertEquals(expected.getWater(), result.getItemValue(6), 0);
        assertEquals(expected.getBmr(), result.getItemValue(9), 0);
        assertEquals(expected.getScore(), result.getItemValue(15), 0);
        // Writing the result into a Parcel and reading it back through CREATOR must keep every
        // item and the measure time.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QNScaleData copy = QNScaleData.CREATOR.createFromParcel(parcel);
        assertEquals(result.getAllItem().toString(), copy.getAllItem().toString());
        assertEquals(result.getMeasureTime(), copy.getMeasureTime());
        // Byte 3 of the 0x13 frame carries the unit; with unitFlags 0x01 and no config set it is
        // 1.
        assertEquals(1, scale.lastWrite(0x13)[3]);
        // The non-holtek scale gets a 0x20 frame without asking, unlike the holtek scale below,
        // which receives it only after a 0x14 request.
        assertEquals(0x20, scale.lastWrite(0x20)[0]);
        assertArrayEquals(new byte[]{0x1F, 0x05, 0x01, 0x10, 0x35}, scale.lastWrite(0x1F));
    }

    @Test
    public void unitFrameFallsBackWithoutTheScalesOption() {
        StandInScale scale = scale(0x01, false);
        connect(scale);
        BleScaleConfig config = new BleScaleConfig();
        // Each row is the configured unit, the scale's unitFlags and the unit expected in byte 3
        // of the 0x13 reply: unit 4 needs bit 1 and unit 8 needs bit 2, so with only bit 0 set 4
        // falls back to 1 and 8 to 2, while 2 passes unchanged.
        int[][] cases = {{4, 0x01, 1}, {4, 0x03, 4}, {8, 0x01, 2}, {8, 0x05, 8}, {2, 0x01, 2}};
        for (int[] c : cases) {
            config.setScaleUnit(c[0]);
            ScaleConfigManager.getInstance().setScaleConfig(config);
            scale.unitFlags = c[1];
            // Resending the 0x12 frame makes the SDK write a fresh 0x13 frame for the current
            // config and flags, which lastWrite picks as the newest.
            scale.sendHello();
            host.run(300);
            assertEquals(c[2], scale.lastWrite(0x13)[3]);
        }
    }

    @Test
    public void fatCalcScaleGetsFatAndBmiWithTheirLevelsBack() {
        // With model byte 0x21 the final frame gives the listener no result; instead the 0x1F
        // reply carries body fat and BMI with their levels.
        StandInScale scale = scale(0x21, false);
        connect(scale);
        scale.sendFinal(70.2, 500, 450);
        host.run(0);
        BleScaleData expected = expected(70.2, 500, 450);
        // Both values travel as truncated tenths: a BMI of 22.92 gives 229, sent as high byte 0x00
        // and low byte 0xE5.
        int fat = (int) (expected.getBodyfat() * 10);
        int bmi = (int) (expected.getBmi() * 10);
        byte[] reply = scale.lastWrite(0x1F);
        // Bytes 3 to 9 of the reply hold 0x10, fat high and low, fat level, BMI high and low, BMI
        // level; both levels are 2 while no evaluator is set.
        assertArrayEquals(new byte[]{0x10, (byte) (fat >> 8), (byte) fat, 2, (byte) (bmi >> 8), (byte) bmi, 2},
                Arrays.copyOfRange(reply, 3, 10));
        assertNull(result);
        // An installed evaluator replaces the default levels: the body fat level lands at byte 6
        // and the BMI level at byte 9.
        LevelEvaluatorProvider.getInstance().setEvaluator(new LevelEvaluator() {
            public int getBmiLevel(BleScaleData d) { return 5; }
            public int getBodyFatLevel(BleScaleData d) { return 6; }
        });
        scale.sendFinal(70.2, 500, 450);
        host.run(0);
        reply = scale.lastWrite(0x1F);
        assertEquals(6, reply[6]);
        assertEquals(5, reply[9]);
    }

    @Test
    public void adjusterAndHeartRateChangeTheResult() {
        StandInScale scale = scale(0x01, false);
        connect(scale);
        // The adapter sets resistance50 to 0 before the result is computed, so body fat comes back
        // 0 and BMI matches the value computed with zero resistances.
        ResistanceAdjustManager.getInstance().setResistanceAdapter(d -> {
            d.setResistance50(0);
            return d;
        });
        scale.sendFinal(70.2, 500, 450);
        host.run(0);
        assertEquals(0, result.getItemValue(3), 0);
        assertEquals(expected(70.2, 0, 0).getBmi(), result.getItemValue(2), 0);
        // Without the adapter the heart-rate frame's real resistances are used, so body fat
        // matches the unadjusted value again.
        ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
        scale.sendRealTimeWeight(70.2);
        // The 0x10 frame with byte 5 = 2 adds the heart rate: item 16 carries 72 and item 17 the
        // calcHeartIndex value for the same user, weight and rate.
        scale.sendHeartRate(70.2, 500, 450, 72);
        host.run(0);
        assertEquals(72, result.getItemValue(16), 0);
        assertEquals(expected(70.2, 500, 450).calcHeartIndex(175, 30, 1, 70.2, 72), result.getItemValue(17), 0);
        assertEquals(expected(70.2, 500, 450).getBodyfat(), result.getItemValue(3), 0);
    }

    @Test
    public void chargingScaleReportsItsBattery() {
        final List<Integer> levels = new ArrayList<>();
        // Registering before connecting means no battery broadcast sent during the connection is
        // missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                levels.add(intent.getIntExtra(ScaleBleService.EXTRA_BATTERY_DATA, -1));
            }
        }, new IntentFilter(ScaleBleService.BROADCAST_GET_BATTERY_DATA));
        // With model byte 32 and battery 64, exactly one battery broadcast carrying 64 must arrive
        // within 100 ms of the 0x12 frame.
        StandInScale scale = scale(32, false);
        scale.battery = 64;
        connect(scale);
        scale.sendHello();
        host.run(100);
        assertEquals(Arrays.asList(64), levels);
    }

    @Test
    public void holtekScaleGetsTheTimeOnRequestAndHandshakesAreAnswered() {
        StandInScale scale = scale(0x01, true);
        connect(scale);
        scale.sendHello();
        host.run(300);
        // After the hello alone the holtek scale has received no 0x20 frame.
        assertNull(scale.lastWrite(0x20));
        // The reply is checked right after the notification, with no looper run, so the SDK writes
        // it from inside the characteristic-changed callback.
        scale.sendTimeRequest();
        assertEquals(8, scale.lastWrite(0x20).length);
        scale.sendHandshake();
        // The handshake is answered with a fixed four-byte 0x22 frame.
        assertArrayEquals(new byte[]{0x22, 0x04, 0x01, 0x27}, scale.lastWrite(0x22));
    }

    @Test
    public void connectionTimesOut() {
        StandInScale scale = scale(0x01, false);
        scale.acceptConnection = false;
        connect(scale);
        host.run(10000);
        assertEquals(Arrays.asList("connecting", "error " + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode(), "disconnected"), events);
    }

    @Test
    public void userWithAnotherGenderIsRefused() {
        QNBleDevice device = BleDeviceHelper.getInstance().getDevice().buildDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C2:00:00:00:00:01"), -50, scale(1, false).advertisement());
        // A gender other than QNUser.MAN, here "other", makes connectDevice return false before
        // any service is started.
        QNUser user = BleDeviceHelper.getInstance().buildUser("u1", 175, "other", BIRTHDAY);
        assertFalse(BleDeviceHelper.getInstance().connectDevice(host.app, device, user, connection, data));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void disconnectAndLinkLossEndTheConnection() {
        // Three ways of ending a connection are checked in turn: disconnectDevice, a link drop
        // from the scale, and Bluetooth turned off; clearing events keeps only the teardown events
        // for comparison.
        connect(scale(0x01, false));
        events.clear();
        BleDeviceHelper.getInstance().disconnectDevice(host.app);
        host.run(0);
        assertEquals(Arrays.asList("disconnecting", "disconnected"), events);
        assertEquals(0, BleDeviceHelper.getInstance().getConnectionState());
        StandInScale scale = scale(0x01, false);
        connect(scale);
        events.clear();
        scale.dropLink();
        host.run(0);
        assertEquals(Arrays.asList("disconnecting", "disconnected"), events);
        connect(scale(0x01, false));
        assertEquals(1, BleDeviceHelper.getInstance().getConnectionState());
        // The adapter-off broadcast goes to the application, and the helper's receiver must set
        // the state back to 0.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.run(0);
        assertEquals(0, BleDeviceHelper.getInstance().getConnectionState());
    }
}
