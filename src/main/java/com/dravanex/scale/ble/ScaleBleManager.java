/*
 * Finds the scale's GATT characteristics and picks one of two layouts depending on whether the
 * UUID_IBT_SERVICES_1 service is present; only a notify characteristic and a write characteristic
 * are required. initGatt returns a request queue that enables notifications and indications, then
 * either reads the name or writes to the model characteristic. Every read, notification and
 * indication goes to the same onReceiveData callback. The GATT callback and the public write and
 * read helpers share the characteristic fields: discovery fills them, disconnect clears them, and
 * each helper does nothing while the characteristic it needs is null.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 体重秤的蓝牙管理
 */
public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {
	
    /**
     * Receives scale frames; along with dataWriteChar, it decides whether the device is accepted.
     */
    BluetoothGattCharacteristic dataNotifyChar;
    
    /**
     * Looked up only on the layout without UUID_IBT_SERVICES_1; when found, indications are
     * enabled on it at init.
     */
    BluetoothGattCharacteristic indicateChar;
    
    BluetoothGattCharacteristic nameChar;
    
    BluetoothGattCharacteristic modelChar;
    
    /**
     * Optional on both layouts; readBattery returns false without it.
     */
    BluetoothGattCharacteristic batteryChar;
    
    BluetoothGattCharacteristic dataWriteChar;
    
    /**
     * Preferred target of writeBleData, which falls back to dataWriteChar when this is null.
     */
    BluetoothGattCharacteristic bleWriteChar;
    
    public ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Returns the single callback held in the field, so the characteristics it fills are the
        // ones the write helpers read.
        return gattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The presence of this service alone selects the layout; the battery lookup below runs
            // for both layouts.
            final boolean holtek = gatt.getService(BleConst.UUID_IBT_SERVICES_1) != null;
            // 电量信息
            batteryChar = getCharacteristic(gatt, BleConst.UUID_BATERRY_INFO_SERVICE, BleConst.UUID_BATERRY_INFO_READER);

            if (holtek) {
                // The callback is told before the lookups, so it learns the layout even if the
                // required characteristics turn out to be missing.
                mCallbacks.setHoltek();
                dataNotifyChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                dataWriteChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                // 通知
                dataNotifyChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                // 写入
                dataWriteChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                // 蓝牙内部逻辑
                indicateChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                // 蓝牙内部逻辑写
                bleWriteChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                // 蓝牙名字
                nameChar = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                modelChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // Only the notify and write characteristics decide acceptance; the indicate, name,
            // model, internal-write and battery characteristics may be null.
            return dataNotifyChar != null && dataWriteChar != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Order matters: notifications come first so data frames can arrive, then indications,
            // then at most one of the name read or the model write.
            final LinkedList<Request> requests = new LinkedList<>();
            // 接收数据用到的通知
            requests.add(Request.newEnableNotificationsRequest(dataNotifyChar));
            if (indicateChar != null) {
                requests.add(Request.newEnableIndicationsRequest(indicateChar));
            }

            if (nameChar != null) {
                requests.add(Request.newReadRequest(nameChar));
            } else if (modelChar != null) {
                // Sent only when no name characteristic was found; the two bytes are written
                // exactly as given.
                requests.add(Request.newWriteRequest(modelChar, new byte[]{0x42, 0x04}));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing every field turns the write and read helpers into no-ops until the next
            // discovery fills them again.
            dataNotifyChar = null;
            dataWriteChar = null;
            indicateChar = null;
            bleWriteChar = null;
            nameChar = null;
            modelChar = null;
            batteryChar = null;
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reads, notifications and indications all reach the same handler, so the receiver
            // must tell them apart by the characteristic's UUID and value.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

    };

    /**
     * 写数据到秤
     *
     * @param data 写入的数据
     */
    public void writeScaleData(byte[] data) {
        // Does nothing before discovery or after disconnect; the value is set on the
        // characteristic object just before the write is issued.
        if (dataWriteChar != null) {
            dataWriteChar.setValue(data);
            writeCharacteristic(dataWriteChar);
        }
    }

    /**
     * 体重秤内置协议
     */
    public void writeBleData(byte[] data) {
        // Falls back to the data write characteristic, for example on the holtek layout, where
        // bleWriteChar is not looked up.
        BluetoothGattCharacteristic characteristic = bleWriteChar == null ? dataWriteChar : bleWriteChar;
        if (characteristic != null) {
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    /**
     * 体重秤内置协议
     */
    public void writeModelData(byte[] data) {
        // Same fallback as writeBleData, but the model characteristic is preferred.
        BluetoothGattCharacteristic characteristic = modelChar == null ? dataWriteChar : modelChar;
        if (characteristic != null) {
            characteristic.setValue(data);
            writeCharacteristic(characteristic);
        }
    }

    /**
     * Returns false when there is no battery characteristic; otherwise it returns the result of
     * starting the read, and the value arrives later through onCharacteristicRead and
     * onReceiveData.
     */
    public boolean readBattery() {
        if (batteryChar != null) {
            return readCharacteristic(batteryChar);
        }
        return false;
    }

    /**
     * BleManager Callbacks needs to be extended in order to be able to notify the caller with device-specific events.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        /**
         * 设置是否是holtek
         */
        void setHoltek();

        /**
         * 收到数据
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);

    }

}
