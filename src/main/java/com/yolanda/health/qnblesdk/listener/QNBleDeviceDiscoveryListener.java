package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 扫描设备的接口
 */
public interface QNBleDeviceDiscoveryListener {

    /**
     * 开始扫描时回调
     */
    void onStartScan();

    /**
     * 发现设备时回调
     *
     * @param device 扫描到的设备
     */
    void onDeviceDiscover(QNBleDevice device);

    /**
     * 扫描结束时回调
     */
    void onStopScan();

    /**
     * 扫描失败时回调
     *
     * @param code 失败类型
     */
    void onScanFail(int code);
}
