package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

/**
 * 返回数据的接口
 */

public interface QNDataListener {

    /**
     * 收到数据时会回调该接口
     *
     * @param device    当前数据测量的设备
     * @param qnScaleData 该次测量的数据
     */
    void onGetScaleData(QNBleDevice device, QNScaleData qnScaleData);

    /**
     * 收到设备发送过来的存储数据时回调
     *
     * @param device                当前数据测量的设备
     * @param qnScaleStoreDataList 存储的测量数据
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> qnScaleStoreDataList);

    /**
     * 收到不稳定的体重
     * @param device 当前测量的设备
     * @param weight 不稳定的体重值
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

}
