/*
 * Collects scan broadcasts from BleScanService into a cache of discovered scales and reports scan
 * start, stop, failure and each accepted device to a discovery listener. A scan start clears the
 * cache and, if the configured duration is not zero, posts stopScanTask on the handler; a stop, a
 * failure or the timer itself removes that pending task. Each advertised device must pass the
 * scale checks; it is then matched by MAC against the cache and, depending on the config's
 * duplicate and screen-on flags, stored and reported. The config is fetched once, when the
 * receiver is constructed.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.config.ConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :扫描广播接收器
 */
public class DeviceReceiver extends BroadcastReceiver {

    /**
     * Holds at most one entry per MAC for the current scan; it is cleared on start, stop and
     * failure.
     */
    private List<QNBleDevice> devices = new ArrayList<>();
    private QNBleDeviceDiscoveryListener listener;
    /*是否正在扫描*/
    private boolean mIsScan;
    private QNConfig config;
    private Handler handler;
    private Context context;
    /**
     * Runs on the given handler once the scan duration has passed, and calls stopScan.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener listener, @NonNull Handler handler, @NonNull Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        this.config = ConfigManager.getInstance().getConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must be non-null and carry an action; there is no null check here.
        switch (intent.getAction()) {

            case BleScanService.ACTION_START_SCAN:
                mIsScan = true;
                devices.clear();
                notifyStartScan();
                // Removing any earlier timer keeps an old timeout from cutting short a scan that
                // has just restarted.
                handler.removeCallbacks(stopScanTask);
                // Duration is in milliseconds: 0 means no time limit and posts no timer; 1500 is
                // raised to 3000; 10000 is used as is.
                int duration = config.getDuration();
                // 扫描时长为0表示不限时，否则最少3秒
                if (duration != 0) {
                    if (duration < 3000) {
                        duration = 3000;
                    }
                }

                if (duration != 0) {
                    handler.postDelayed(stopScanTask, duration);
                }
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case BleScanService.ACTION_STOP_SCAN:
                devices.clear();
                notifyStopScan();
                mIsScan = false;
                handler.removeCallbacks(stopScanTask);
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                break;
            case BleScanService.ACTION_DEVICE_APPEAR:
                ScanResult scanResult = intent.getParcelableExtra(BleScanService.EXTRA_DATA);
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                //扫描解析
                QNBleDevice newDevice = BleDeviceHelper.getInstance().getDevice();
                if (newDevice.isQNScale(scanResult) && newDevice.isMatchScale(scanResult)) {
                    QNBleDevice device = newDevice.getBleDevice(scanResult);
                    /*看下缓存列表里面有没有*/
                    int indexDevice = findDeviceIndex(device);

                    if (config == null) {
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                        return;
                    } else if (config.isAllowDuplicates()) {//是否允许重复
                        if (config.isOnlyScreenOn()) {
                            if (device.isScreenOn()) {//开屏
                                addOrReplaceDevice(device, indexDevice);
                                listener.onDeviceDiscover(device);
                            }
                        } else {
                            addOrReplaceDevice(device, indexDevice);
                            listener.onDeviceDiscover(device);
                        }
                    } else if (indexDevice == -1) {//不允许重复时，只有缓存里没有这个设备才回调
                        if (config.isOnlyScreenOn()) {
                            if (device.isScreenOn()) {//开屏
                                // indexDevice is -1 on this path, so the device is always
                                // appended.
                                addOrReplaceDevice(device, indexDevice);
                                listener.onDeviceDiscover(device);
                            }
                        } else {
                            addOrReplaceDevice(device, indexDevice);
                            listener.onDeviceDiscover(device);
                        }
                    }
                }
                break;
            case BleScanService.ACTION_SCAN_FAIL:
                mIsScan = false;
                devices.clear();
                // The failure type is 0 when the extra is absent.
                int scanFailType = intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, 0);
                notifyScanFail(scanFailType);
                handler.removeCallbacks(stopScanTask);
                QNLogUtils.companyLog("DeviceReceiver", "ACTION_SCAN_FAIL:" + scanFailType);
                break;
            default:
                break;
        }
    }

    /**
     * Called by the timer or from outside; it asks the scan service to stop for this receiver and
     * removes any pending timer, so the task cannot fire twice.
     */
    public void stopScan(){
        BleScanService.stopScan(context,this, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

    /*
     * 开始扫描的时候
     * */
    private void notifyStartScan() {
        listener.onStartScan();
    }

    /*
     * 结束扫描的时候
     * */
    private void notifyStopScan() {
        listener.onStopScan();
    }

    /*扫描失败*/
    private void notifyScanFail(int error) {
        listener.onScanFail(error);
    }

    /*寻找设备在缓存列表的索引*/
    private int findDeviceIndex(QNBleDevice device) {
        // Linear scan that stops at the first entry with an equal MAC.
        int indexDevice = -1;
        for (int i = 0; i < devices.size(); i++) {
            QNBleDevice current = devices.get(i);
            //如果当前的设备的mac和缓存中的相同，
            if (current.getMac().equals(device.getMac())) {
                indexDevice = i;
                break;
            }
        }
        return indexDevice;
    }

    /*增加或者替换设备数据*/
    private void addOrReplaceDevice(QNBleDevice device, int indexDevice) {
        // Replacing keeps the device at its original position in the cache; otherwise it is
        // appended at the end.
        if (indexDevice > -1) {
            devices.set(indexDevice, device);
        } else {
            devices.add(device);
        }
    }
}
