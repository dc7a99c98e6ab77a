/*
 * Receives what the decoder produces and carries out the writes and battery reads it asks for.
 */
package com.dravanex.scale.protocol;

import com.dravanex.scale.model.BleScaleData;

import java.util.List;

/**
 * <p>解码回调</p>
 */
public interface ScaleCallback {

    /**
     * 是否是holtek
     */
    boolean isHoltek();

    /**
     * Takes frames for the scale's internal channel, such as the time sync and the 0x22 reply.
     */
    void onWriteBleData(byte[] data);

    /**
     * Takes the unit config, result replies and user info commands.
     */
    void onWriteScaleData(byte[] data);

    /**
     * 获取实时体重数据
     *
     * @param weight 体重数据
     */
    void onGetRealTimeWeight(double weight);

    /**
     * 完整的测量数据
     */
    void onGetData(BleScaleData bleScaleData);

    /**
     * 需要设定体脂和Bmi等级
     */
    void onNeedSetFatAndBmiLevel(BleScaleData bleScaleData);

    /**
     * 历史数据
     */
    void onGetStoreData(List<BleScaleData> dataList);

    /**
     * 测量状态 通过此接口，可以获取到测量的实时状态
     */
    void onMeasureStateChange(int state);

    /**
     * Requested 100 ms after a 0x12 frame from a device of type 32.
     */
    void readBattery();

    /**
     * Gets the single battery byte as an unsigned value from 0 to 255.
     */
    void onGetBatteryInfo(int battery);

}
