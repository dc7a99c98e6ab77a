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
     * 设备屏幕状态变化接口
     *
     * @param device
     * @param screenOn 屏幕是否点亮
     */
    void onScaleStateChange(QNBleDevice device, int screenOn);

}
