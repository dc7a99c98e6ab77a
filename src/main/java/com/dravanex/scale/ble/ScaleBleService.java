/*
 * Android service that links one Bluetooth scale to the rest of the app and reports everything it
 * learns through local broadcasts. The start intent supplies the user and an algorithm code. Each
 * new connection gets a fresh ScaleDataDecoder bound to the device address and that user, and
 * every received characteristic is passed to it. The decoder calls back into the service
 * (ScaleCallback) to write commands through ScaleBleManager and to report weight, full
 * measurements, stored records, measurement states and battery level. The service turns each
 * report into an Intent for LocalBroadcastManager.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.level.DefaultLevelEvaluator;
import com.dravanex.scale.level.LevelEvaluator;
import com.dravanex.scale.level.LevelEvaluatorProvider;
import com.dravanex.scale.protocol.ScaleCallback;
import com.dravanex.scale.protocol.ScaleDataDecoder;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.List;

public class ScaleBleService extends BleProfileService implements ScaleCallback, ScaleBleManager.ScaleBleManagerCallback {

    /**
     * Broadcast actions that receivers register for; every broadcast except the battery one also
     * carries EXTRA_DEVICE_ADDRESS.
     */
    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
    public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA";

    public static final String EXTRA_WEIGHT = "com.dravanex.ble.EXTRA_WEIGHT";
    public static final String EXTRA_USER = "com.dravanex.ble.EXTRA_USER";
    public static final String EXTRA_MEASURED_DATA = "com.dravanex.ble.EXTRA_MEASURED_DATA";
    public static final String EXTRA_STORE_DATA = "com.dravanex.ble.EXTRA_STORE_DATA";
    public static final String EXTRA_ALGORITHM = "com.dravanex.ble.EXTRA_ALGORITHM";
    public static final String EXTRA_BATTERY_DATA = "com.dravanex.ble.EXTRA_BATTERY_DATA";

    /**
     * Measurement-state codes. onMeasureStateChange puts whatever state it receives into
     * EXTRA_CONNECTION_STATE, the same extra used for connection states.
     */
    public static final int STATE_START_MEASURE = 0x05;

    public static final int STATE_REAL_TIME = 0x06;

    public static final int STATE_BODYFAT = 0x07;

    public static final int STATE_HEART_RATE = 0x08;

    public static final int STATE_MEASURE_COMPLETED = 0x09;

    public static final int STATE_HAS_MEASURE_BODYFAT = 0x0a;

    /**
     * Unit codes, each a single distinct bit.
     */
    public static final byte UNIT_KG = (byte) 0x01;
    public static final byte UNIT_LB = (byte) 0x02;
    public static final byte UNIT_JIN = (byte) 0x04;
    public static final byte UNIT_ST = (byte) 0x08;

    public static final int SINGLE_FREQUENCY = 0x02;

    public static final int DOUBLE_FREQUENCY_V1 = 0x03;

    public static final int DOUBLE_FREQUENCY_V2 = 0x04;


    public static final int SINGLE_FREQUENCY_V2 = 0X05;

    /**
     * Both of these are looked up again from their singletons on every use, so these fields only
     * cache the latest lookup.
     */
    private ResistanceAdjust resistanceAdjust;
    private LevelEvaluator levelEvaluator;




    private ScaleBleManager scaleManager;
    private ScaleDataDecoder protocol;
    /**
     * Algorithm code taken from the start intent (default 4); it is stamped onto each record and
     * passed to init.
     */
    private int algorithm;
    /**
     * Set by the decoder through setHoltek and read back through isHoltek; the service never
     * clears it.
     */
    private boolean holtek;

    /**
     * Must be set by onStartCommand before measurements arrive, because onGetData and
     * onNeedSetFatAndBmiLevel read it.
     */
    private BleUser user;

    @Override
    protected BleManager initializeManager() {
        // The manager is created only once and then reused, so later calls return the same
        // instance.
        if (scaleManager == null)
            scaleManager = new ScaleBleManager(getApplicationContext());


        return scaleManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without a user acts as a stop request: the service stops itself if no manager
        // exists yet, and otherwise disconnects.
        BleUser user = intent.getParcelableExtra(EXTRA_USER);

        if (user == null) {
            if (scaleManager == null) {
                stopSelf();
            } else {
                scaleManager.disconnect();
            }
            return START_NOT_STICKY;
        }
        this.user = user;
        algorithm = intent.getIntExtra(EXTRA_ALGORITHM, 4);
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // reset protocol


        protocol = new ScaleDataDecoder(this);

        protocol.setDeviceCode(mDeviceAddress);
        protocol.setBleUser(user);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before a connection, or after onDestroy cleared the decoder, is
        // dropped.
        if (protocol == null) return;
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));

        protocol.handleReceivedData(characteristic);
    }

    @Override
    public void setHoltek() {
        holtek = true;
    }

    @Override
    public void onDestroy() {
        // The decoder is cleared first, so late callbacks are ignored. The disconnected broadcast
        // is sent while mDeviceAddress still holds the address, and only then is the address
        // cleared.
        protocol = null;
        if (mConnected)
            scaleManager.disconnect();
        mConnected = false;
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
        mDeviceAddress = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWriteScaleData(byte[] dataValue) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(dataValue));

        scaleManager.writeScaleData(dataValue);
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] bytes) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));

        scaleManager.writeBleData(bytes);
    }

    public void onWriteModelData(byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));

        scaleManager.writeModelData(data);
    }


    @Override
    public void onGetRealTimeWeight(double weight) {
        // Live weight is always broadcast with STATE_CONNECTED.
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra(EXTRA_WEIGHT, weight);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
    }

    @Override
    public void onGetData(BleScaleData data) {
        // Readings with zero weight are discarded before any processing or broadcast.
        if (data.getWeight() == 0) {

            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // The raw resistances are copied into the "true" fields first, so they are kept whatever
        // the optional adjuster changes next.
        data.setTrueResistance50(data.getResistance50());
        data.setTrueResistance500(data.getResistance500());
        data.setMac(mDeviceAddress);
        data.setMethod(algorithm);
        data.setGender(user.getGender());

        QNLogUtils.log("ScaleBleService", "onGetData--调整之前:" + data);
        // The adjuster is fetched on every reading, so one set or cleared later applies from the
        // next measurement; null means no adjustment. It may return a different object, which
        // replaces data.
        resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (resistanceAdjust != null) {
            data = resistanceAdjust.adjustResistance(data);
        }
        QNLogUtils.log("ScaleBleService", "onGetData--调整之后:" + data);
        QNLogUtils.log("ScaleBleService","使用用户:"+user);

        // init runs after the adjustment, so it works on the adjusted record.
        data.init(algorithm, user);
        // The heart index is computed only when a positive heart rate was measured, using the
        // user's height, clamped age and gender.
        if (data.getHeartRate() > 0) {
            
            data.setHeartIndex(data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), data.getWeight(), data.getHeartRate()));
        }
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        intent.putExtra(EXTRA_MEASURED_DATA, data);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(BleScaleData data) {
        // The decoder asks here for fat and BMI levels to send back to the scale. The evaluator
        // comes from the provider, or DefaultLevelEvaluator if none is registered. Nothing is sent
        // once the decoder has been cleared.
        data.setMac(mDeviceAddress);
        data.init(algorithm, user);
        if (protocol != null) {
            levelEvaluator = LevelEvaluatorProvider.getInstance().getEvaluator();
            if (levelEvaluator == null)
                levelEvaluator = new DefaultLevelEvaluator();
            protocol.sendUserInfo(data.getBodyfat(), levelEvaluator.getBodyFatLevel(data), data.getBmi(), levelEvaluator.getBmiLevel(data));
        }

    }

    @Override
    public void onGetStoreData(List<BleScaleData> dataList) {
        QNLogUtils.log("ScaleBleService","BROADCAST_GET_STORE_DATA--onGetStoreData:"+dataList.size());
        Intent intent = new Intent(BROADCAST_GET_STORE_DATA);
        // The cast requires the decoder to pass an ArrayList; any other List type throws
        // ClassCastException.
        intent.putParcelableArrayListExtra(EXTRA_STORE_DATA, ((ArrayList<? extends Parcelable>) dataList));
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newState);

        // State changes are suppressed while disconnected, so no state follows the disconnected
        // broadcast.
        if (!mConnected) return;
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, newState);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
    }

    @Override
    public void readBattery() {
        // The result only says whether the read was started, and it is only logged; it stays false
        // when there is no manager.
        boolean read = false;
        if(scaleManager!=null) {
             read = scaleManager.readBattery();
        }
        QNLogUtils.log("ScaleBleService","readBattery:"+read);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // This broadcast carries only the battery value, with no device address.
        Intent intent = new Intent(BROADCAST_GET_BATTERY_DATA);
        intent.putExtra(EXTRA_BATTERY_DATA, battery);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(intent);
    }
}
