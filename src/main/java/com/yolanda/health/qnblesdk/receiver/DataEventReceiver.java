/*
 * Turns measurement broadcasts from the scale service into QNDataListener callbacks for a bound
 * device and user. These cover live unsteady weight, a finished measurement converted with the
 * user's details into QNScaleData, and a batch of stored records converted into QNScaleStoreData.
 * Broadcasts are dropped and logged while the device or user is null, and the setters rebind
 * either one without re-registering the receiver.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :数据广播消息处理
 */

public class DataEventReceiver extends BroadcastReceiver {

    private QNBleDevice device;
    private QNUser user;
    /**
     * May be null; every callback is guarded, so broadcasts are still parsed when no listener is
     * set.
     */
    private QNDataListener listener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (device == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        // The intent must carry an action, because a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction()) {
            case ScaleBleService.BROADCAST_GET_REAL_TIME_WEIGHT:
                /*获取到实时体重*/
                double weight = intent.getDoubleExtra(ScaleBleService.EXTRA_WEIGHT, 0);
                // A missing weight extra yields 0; this branch reads no device address.
                if (listener != null) {
                    listener.onGetUnsteadyWeight(device, weight);
                }
                break;
            case ScaleBleService.BROADCAST_GET_REAL_TIME_DATA:
                /*实时测量数据广播*/
                BleScaleData data = intent.getParcelableExtra(ScaleBleService.EXTRA_MEASURED_DATA);
                String mac = intent.getStringExtra(ScaleBleService.EXTRA_DEVICE_ADDRESS);
                // Both the data and the address are needed; if either is missing, the broadcast is
                // dropped without a log.
                if (data == null || mac == null) {
                    return;
                }
                // The bound device's MAC must be non-null, and equals is case-sensitive, so
                // "aa:bb" and "AA:BB" count as different devices and the data is dropped.
                if (!device.getMac().equals(mac)) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + device.getMac());
                    return;
                }
                // The conversion runs before the listener check, so it happens even when no
                // listener is set.
                QNScaleData scaleData = new QNScaleData().convertData(device, data, user);
                if (listener != null) {
                    listener.onGetScaleData(device, scaleData);
                }
                break;
            case ScaleBleService.BROADCAST_GET_STORE_DATA:
                /*获取存储数据样例广播*/
                List<BleScaleData> bleScaleDataList = intent.getParcelableArrayListExtra(ScaleBleService.EXTRA_STORE_DATA);
                // A missing or empty list sends no callback, so the listener never receives an
                // empty batch.
                if (bleScaleDataList == null || bleScaleDataList.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> storeDataList = new ArrayList<>();
                // The output has one store record per incoming entry, in the same order; the user
                // is not used in this branch.
                for (BleScaleData bleScaleData : bleScaleDataList) {
                    QNScaleStoreData scaleStoreData = new QNScaleStoreData().getStoreData(bleScaleData, device);
                    storeDataList.add(scaleStoreData);
                }
                if (listener != null) {
                    listener.onGetStoredScale(device, storeDataList);
                }
                break;
            default:
                break;
        }
    }
}
