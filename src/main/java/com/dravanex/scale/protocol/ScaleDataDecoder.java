/*
 * Decodes scale frames by their command byte (byte 0), records the device type from byte 2, tracks
 * a measure state, and answers the scale through the callback. A 0x12 frame sets the precision and
 * unit bits, sends the unit config, and schedules a battery read and a time sync. 0x10 frames
 * carry real-time weight and final results, and 0x23 frames collect stored records until their
 * batch ends. The stable-weight timer and the delayed writes run on the main looper, and
 * onMeasureStateChange fires only when the state value actually changes.
 */
package com.dravanex.scale.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>数据解码器</p>
 */
public class ScaleDataDecoder {
	
	// 设备支持的单位
    private int scaleType;
    // 设备的型号
    private int deviceType;
    // 电量
    private int batteryLevel;
    // 数据回调
    private ScaleCallback callback;
    // 体重除数，默认为100
    private double weightDivisor = 100;
    // 当前的测量状态，默认状态为1
    private int measureState = 1;
    // 是否已初始化
    private boolean initialized;
    // 测量完成标记
    private boolean measureComplete;
    
    /**
     * Shared so the stable check can be cancelled and reposted on each real-time frame.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 最近一次实时体重的时间
    private long lastWeightTime;
    
    /**
     * The latest real-time weight; 0 means none yet, which the stable check treats as not ready.
     */
    private double lastWeight;
    
    /**
     * Holds the 0x23 records of the current batch; after reporting it is replaced rather than
     * cleared, so the list handed to onGetStoreData is not touched again here.
     */
    private List<BleScaleData> storedDataList = new ArrayList<>();
    // 体重稳定
    private Runnable stableCheckTask = new Runnable() {
        @Override
        public void run() {
            // Fires only if 1.5 s pass with no further real-time frame, and moves to STATE_BODYFAT
            // only while still in the real-time state.
            if (lastWeight != 0 && callback != null && measureState == ScaleBleService.STATE_REAL_TIME) {
                updateMeasureState(ScaleBleService.STATE_BODYFAT);
            }
        }
    };
    
    /**
     * Set from bit 1 of byte 10 of each 0x12 frame.
     */
    private boolean jinUnitSupported;

    /**
     * Set from bit 2 of byte 10 of each 0x12 frame.
     */
    private boolean stUnitSupported;
    
    private String deviceCode;
    
    private BleUser bleUser;
    
    /**
     * Time of the latest 0x12 frame. It stays 0 until one arrives, and both time-sync paths send
     * this value.
     */
    private long lastSyncTime = 0L;
    
    public void setBleUser(BleUser bleUser) {
        this.bleUser = bleUser;
    }

    public ScaleDataDecoder(ScaleCallback callback) {
        this.callback = callback;
    }

    /**
     * Devices of this type do not get an immediate result; instead the decoder asks the callback
     * to set the fat and BMI levels.
     */
    private boolean isFatCalcDevice() {
        return deviceType == 0x21;
    }
    
    /**
     * Repeats are dropped, so each state is reported once per change.
     */
    private void updateMeasureState(int state) {
        if (measureState == state) {
            return;
        }
        measureState = state;
        if (callback != null) {
            callback.onMeasureStateChange(state);
        }
    }

    /**
     * 收到蓝牙传递过来的数据，在这里进行处理
     *
     * @param requestCharacteristic 特征数据
     */
    public void handleReceivedData(BluetoothGattCharacteristic requestCharacteristic) {
        byte[] data = requestCharacteristic.getValue();
        if (data == null) {
            return;
        }
        // A one-byte value from the battery characteristic is reported unsigned, for example 0xFF
        // becomes 255.
        if (requestCharacteristic.getUuid().equals(BleConst.UUID_BATERRY_INFO_READER)
                && data.length == 1) {
            callback.onGetBatteryInfo(data[0] & 0xff);
            return;
        }
        // Byte 2 is read next, so shorter frames are ignored.
        if (data.length < 3) {
            return;
        }
        // Kept as a signed byte, so it matches 32 or 0x21 only when byte 2 holds exactly that
        // value.
        deviceType = data[2];
        switch (data[0]) {
            case 0x12:
                if (data.length < 15) {
                    return;
                }
                if (!initialized) {
                    // STATE_START_MEASURE is reported only for the first 0x12 frame that arrives
                    // while the state is still its initial value of 1.
                    if (measureState == 1) {
                        initialized = true;
                        updateMeasureState(ScaleBleService.STATE_START_MEASURE);
                    }
                }
                batteryLevel = data[9];
                scaleType = data[11];
                // 设置精度
                weightDivisor = (data[10] & 0x01) == 1 ? 100 : 10;
                BleScaleConfig scaleCfg = ScaleConfigManager.getInstance().getScaleConfig();
                // Falls back to kg when no scale config has been set.
                int scaleUnit = scaleCfg == null ? ScaleBleService.UNIT_KG : scaleCfg.getScaleUnit();
                jinUnitSupported = ((data[10] >> 1) & 0x1) == 0x1;
                stUnitSupported = ((data[10] >> 2) & 0x1) == 0x1;
                // Must follow the unit-bit updates above, because sendUnitConfig reads them.
                sendUnitConfig(scaleUnit);
                // 如果是充电秤，那么，发送读取信息字节
                if (deviceType == 32) {
                    QNLogUtils.log("QNDecoderImpl", "充电款秤");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log("QNDecoderImpl", "发送读取命令");
                            callback.readBattery();
                        }
                    }, 100);
                }

                if (!callback.isHoltek()) {
                    // This delayed write goes through its own handler, so removing callbacks from
                    // the shared handler does not cancel it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // lastSyncTime is read when the task runs, which is after the
                            // assignment below, so the frame carries the time of this 0x12 frame.
                            byte[] timeCommand = CommandBuilder.buildTimeCommand(deviceType, lastSyncTime);
                            callback.onWriteBleData(timeCommand);
                        }
                    }, 300);
                }
                lastSyncTime = System.currentTimeMillis();
                break;
            
            case 0x21:
                // The reply has no payload, so it is a 4-byte frame.
                byte[] shakeData = CommandBuilder.buildCommand(0x22, deviceType);
                callback.onWriteBleData(shakeData);
                break;
            
            case 0x14:
                // The holtek layout syncs time on 0x14 rather than after 0x12, using the time of
                // the latest 0x12 frame.
                if (callback.isHoltek()) {
                    byte[] timeCommand = CommandBuilder.buildTimeCommand(deviceType, lastSyncTime);
                    callback.onWriteBleData(timeCommand);
                }
                break;
            
            case 0x10:
                if (data.length < 6) {
                    return;
                }
                // Uses the divisor from the latest 0x12 frame, or 100 before any has arrived.
                double weight = bytesToWeight(data[3], data[4]);
                if (data[5] == 0) {
                    updateMeasureState(ScaleBleService.STATE_REAL_TIME);
                    // The hold time starts when the weight changes, not at every frame.
                    if (this.lastWeight != weight) {
                        this.lastWeight = weight;
                        this.lastWeightTime = System.currentTimeMillis();
                    }
                    // 上报实时体重
                    callback.onGetRealTimeWeight(weight);
                    // 在1.5s内体重没有变化，那么视为体重稳定
                    this.handler.removeCallbacks(stableCheckTask);
                    // A zero weight only cancels the pending check, so stepping off the scale
                    // never leads to STATE_BODYFAT.
                    if (weight > 0) {
                        this.handler.postDelayed(stableCheckTask, 1500);
                    }
                } else if (data[5] == 1 && data.length >= 10) {
                    // The reply is skipped for fat-calc devices; for them, sendUserInfo later
                    // sends the same 0x1F command with 0x10 followed by the fat and BMI fields.
                    if (!isFatCalcDevice()) {
                        // 发送协议到秤
                        byte[] startCommand = CommandBuilder.buildSimpleCommand(deviceType, 0x10);
                        callback.onWriteScaleData(startCommand);
                    }
                    BleScaleData tempData = new BleScaleData();
                    long timestamp = System.currentTimeMillis();
                    // Both resistances are big-endian unsigned shorts taken from bytes 6–7 and
                    // 8–9.
                    int r1 = bytesToUnsignedShort(data[6], data[7]);
                    int r2 = bytesToUnsignedShort(data[8], data[9]);
                    // 如果体重一直保持不变，并且时间大于4.5s了，那么就可以认为测完阻抗了
                    boolean hasMeasuredImpedance = false;
                    // For example, if the weight settled at 65.3 at t = 0 and this frame brings
                    // 65.3 at t = 5000 ms, then 5000 ≥ 4500 and the impedance counts as measured.
                    if (lastWeight == weight && System.currentTimeMillis() - lastWeightTime >= 4500) {
                        hasMeasuredImpedance = true;
                        updateMeasureState(ScaleBleService.STATE_HAS_MEASURE_BODYFAT);
                    }
                    QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredImpedance);
                    tempData.setHasMeasured(hasMeasuredImpedance);
                    tempData.setWeight(weight);
                    // Truncated to whole seconds, so 1234567 ms becomes 1234000 ms.
                    tempData.setMeasureTime(new Date(timestamp / 1000 * 1000));
                    tempData.setResistance50(r1);
                    tempData.setResistance500(r2);
                    if (isFatCalcDevice()) {
                        measureComplete = true;
                        updateMeasureState(8);
                        callback.onNeedSetFatAndBmiLevel(tempData);
                    } else {
                        // Repeated result frames are ignored until a real-time frame moves the
                        // state away from completed, so onGetData fires once per measurement.
                        if (measureState != ScaleBleService.STATE_MEASURE_COMPLETED) {
                            updateMeasureState(ScaleBleService.STATE_MEASURE_COMPLETED);
                            callback.onGetData(tempData);
                        }
                    }
                } else if (data[5] == 2 && data.length >= 11) {
                    // 带心率的测量数据
                    byte[] startCommand = CommandBuilder.buildSimpleCommand(deviceType, 0x10);
                    // Unlike the 0x01 sub-type, this reply is sent to every device type.
                    callback.onWriteScaleData(startCommand);
                    BleScaleData tempData = new BleScaleData();
                    long timestamp = System.currentTimeMillis();
                    int r1 = bytesToUnsignedShort(data[6], data[7]);
                    int r2 = bytesToUnsignedShort(data[8], data[9]);
                    tempData.setWeight(weight);
                    tempData.setMeasureTime(new Date(timestamp / 1000 * 1000));
                    tempData.setResistance50(r1);
                    tempData.setResistance500(r2);
                    // The heart rate is read unsigned from byte 10, from 0 to 255.
                    tempData.setHeartRate(data[10] & 0xFF);
                    if (measureState != ScaleBleService.STATE_MEASURE_COMPLETED) {
                        updateMeasureState(ScaleBleService.STATE_MEASURE_COMPLETED);
                        callback.onGetData(tempData);
                    }
                }
                break;
            
            case 0x23:
                if (data.length < 15) {
                    return;
                }
            	// Stored records keep their weight in bytes 9–10 rather than 3–4.
            	weight = bytesToWeight(data[9], data[10]);
            	// Returning here also skips the end-of-batch check below, so if the final record
            	// of a batch is dropped, the kept records stay in the list and are reported with
            	// the next batch.
            	if (weight == 0) {
                    return;
                }
                long timeLong = 0;
                for (int i = 0; i < 4; i++) {
                    // Bytes 5–8 form a little-endian count of seconds past the same base used by
                    // encodeTimestamp.
                    long temp = (long) (data[i + 5] & 0xFFL) << (i * 8);
                    timeLong = timeLong | temp;
                }
                // 转化为毫秒
                long measureTimeLong = (946656000 + timeLong) * 1000;
                long currentTimeLong = System.currentTimeMillis();
                // Records dated in the future or more than 365 days old are dropped; the L on the
                // last factor makes the product a long, since 31,536,000,000 does not fit in an
                // int.
                if (currentTimeLong < measureTimeLong || currentTimeLong - measureTimeLong > 365 * 24 * 60 * 60 * 1000L) {
                    return;
                }
                Date measureTime = new Date(measureTimeLong);
                int resistance50 = bytesToUnsignedShort(data[11], data[12]);
                int resistance500 = bytesToUnsignedShort(data[13], data[14]);
                BleScaleData storedData = new BleScaleData();
                storedData.setMeasureTime(measureTime);
                storedData.setWeight(weight);
                storedData.setResistance50(resistance50);
                storedData.setResistance500(resistance500);
                storedDataList.add(storedData);
                QNLogUtils.log("QNDecoderImpl", "storeDataList:" + storedDataList.size());
                // Bytes 3 and 4 look like index and total; the list is reported when they match
                // and a new one starts, so a later batch holds only its own records.
                if (data[3] == data[4] && storedDataList.size() > 0) {
                    callback.onGetStoreData(storedDataList);
                    storedDataList = new ArrayList<>();
                }
                break;
            case 0x41:
                if (data.length < 8) {
                    return;
                }
            	// Byte 4 is printed before byte 3, and each byte appears as two hex digits.
            	String model = String.format("%02X%02X", data[4], data[3]);
                // Only logs; nothing else depends on the model.
                if (model.equalsIgnoreCase("0002")) {
                    if (data[7] == 0) {
                        QNLogUtils.log("获取型号:" + model);
                    }
                }
            	break;
            default:
            	break;
        }
    }

    private void sendUnitConfig(int unit) {
        int scaleUnit = ScaleBleService.UNIT_KG;
        // Jin and st fall back to kg and lb when the scale lacks the matching unit bit; any other
        // value sends kg.
        switch (unit) {
            case ScaleBleService.UNIT_LB:
                scaleUnit = ScaleBleService.UNIT_LB;
                break;
            case ScaleBleService.UNIT_JIN:
                scaleUnit = jinUnitSupported ? ScaleBleService.UNIT_JIN : ScaleBleService.UNIT_KG;
                break;
            case ScaleBleService.UNIT_ST:
                scaleUnit = stUnitSupported ? ScaleBleService.UNIT_ST : ScaleBleService.UNIT_LB;
                break;
        }
        // The frame is 0x13, length 9, device type, unit, 0x10 and three zero bytes, followed by
        // the checksum.
        byte[] data = CommandBuilder.buildCommand(0x13, deviceType, scaleUnit, 0x10, 0, 0, 0);
        callback.onWriteScaleData(data);
    }

    public void sendUserInfo(double bodyFat, int bodyFatLevel, double bmi, int bmiLevel) {
        // Body fat and BMI are sent as tenths in two big-endian bytes, e.g. 22.5 becomes 225 =
        // 0x00, 0xE1.
        int bodyFatTenths = (int) (bodyFat * 10);
        // The int cast truncates rather than rounds, so a body fat of 22.57 is sent as 225.
        byte[] data = CommandBuilder.buildCommand(0x1F, deviceType,
                0x10,
                bodyFatTenths >> 8,
                bodyFatTenths & 0xFF,
                bodyFatLevel,
                (int) (bmi * 10) >> 8,
                (int) (bmi * 10) & 0xFF,
                bmiLevel);
        callback.onWriteScaleData(data);
    }

    private int bytesToUnsignedShort(byte b1, byte b2) {
        // Big-endian and unsigned; for example, 0x01 0x2C gives 300.
        return ((b1 & 0xFF) << 8) + ((b2) & 0xFF);
    }

    /**
     * 通过协议中的字节转换为体重
     *
     * @param b1 转换字节
     * @param b2 转换字节
     * @return 体重
     */
    private double bytesToWeight(byte b1, byte b2) {
        double weight = bytesToUnsignedShort(b1, b2) / weightDivisor;
        // Values above 250 are divided by 10 until they fit; for example, a raw value of 60000
        // with divisor 10 gives 6000, then 600, then 60.0.
        while (weight > 250) {
            weight /= 10;
        }
        return weight;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
