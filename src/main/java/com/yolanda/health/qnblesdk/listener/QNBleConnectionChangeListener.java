package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 设备连接状态的接口
 */

public interface QNBleConnectionChangeListener {

    /**
     * 开始连接时回调
     *
     * @param device
     */
    void onConnecting(QNBleDevice device);

    /**
     * 连接成功时回调
     *
     * @param device
     */
    void onConnected(QNBleDevice device);

    /**
     * 服务搜索完成时回调
     *
     * @param device
     */
    void onServiceSearchComplete(QNBleDevice device);

    /**
     * 开始断开时回调
     *
     * @param device
     */
    void onDisconnecting(QNBleDevice device);

    /**
     * 断开连接时回调
     *
     * @param device
     */
    void onDisconnected(QNBleDevice device);

    /**
     * 连接过程中出现错误时回调
     *
     * @param device
     * @param errorCode 连接过程中出现的错误
     */
    void onConnectError(QNBleDevice device, int errorCode);

    /**
     * 秤的测量状态变化时回调
     *
     * @param device
     * @param scaleState 测量状态，5 到 10，见 ScaleBleService 的 STATE_ 常量
     */
    void onScaleStateChange(QNBleDevice device, int scaleState);

}
