/*
 * Turns a BLE advertisement into a scale description and carries it between Android components as
 * a Parcelable. buildDevice parses the raw advertisement bytes and keeps only packets that
 * advertise one of two known service UUIDs and pass the model and name check in isMatchScale.
 * getBleDevice then fills this same instance from the scan result and the model table in
 * DeviceInfoManager. The Parcel writer and the Parcel constructor must handle the same seven
 * fields in the same order.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.manager.DeviceInfoManager;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索到的设备信息
 */
public class QNBleDevice implements Parcelable {
    /**
     * 默认的设备名称
     */
    private static final List<String> scaleNames = Arrays.asList("QN-Scale", "QN-Scale1");
    private String macAddress;
    private String name = "Scale";
    private String bluetoothName;
    private int rssi;
    private boolean screenOn;
    /**
     * Stays "0000" until getBleDevice decodes a model id from the advertisement.
     */
    private String modeId = "0000";
    /**
     * Taken from the model table's method value; the package-private getter lets stored readings
     * be recomputed with the same calculation method.
     */
    private int scaleType;

    /**
     * 获取设备的Mac地址
     *
     * @return mac地址
     */
    public String getMac() {
        return macAddress;
    }

    /**
     * 获取设备的名称
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取蓝牙广播信息中的名称
     *
     * @return 蓝牙名称
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 信号强度
     *
     * @return
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * 是否开启屏幕显示
     *
     * @return
     */
    public boolean isScreenOn() {
        return screenOn;
    }

    /**
     * 获取设备的modeId
     *
     * @return modeId
     */
    public String getModeId() {
        return modeId;
    }

    int getScaleType() {
        return scaleType;
    }

    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel in) {
            return new QNBleDevice(in);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }
    };

    /**
     * Overwrites every field of this instance and returns it, so reusing one instance for several
     * scan results keeps only the last. The model name and scaleType both come from the table
     * entry for the decoded modeId, and the Bluetooth name falls back to the scan result's local
     * name when the device reports none.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        this.macAddress = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult.getScanRecord());
        this.name = DeviceInfoManager.getModelsBean(modeId).getModel();
        String name = scanResult.getDevice().getName();
        this.bluetoothName = name != null ? name : scanResult.getTruthLocalName();
        this.rssi = scanResult.getRssi();
        this.screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.scaleType = DeviceInfoManager.getModelsBean(modeId).getMethod();
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeString(name);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeByte(screenOn ? (byte) 1 : (byte) 0);
        dest.writeString(modeId);
        dest.writeInt(scaleType);
    }

    QNBleDevice() {
    }

    /**
     * Returns null when the bytes can't be parsed, the service UUID check fails or isMatchScale
     * rejects the device; otherwise returns this instance, filled in.
     */
    public QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);
        if (parsedRecord == null) {
            QNLogUtils.logAndWrite("QNBleDevice","buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.log("QNBleDevice","buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult scanResult = new ScanResult(device, parsedRecord, rssi);
        if (this.isQNScale(scanResult)) {
            if (isMatchScale(scanResult)) {
                return this.getBleDevice(scanResult);
            }
        }
        return null;
    }

    /**
     * True only when the advertised service UUID list is present and contains either of the two
     * BleConst service UUIDs; a packet with no UUID list is rejected.
     */
    public boolean isQNScale(ScanResult scanResult) {
        List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
        boolean isQN = serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)));
        if (!isQN) {
            QNLogUtils.log("QNBleDevice","不是qnScale--scanResult:" + scanResult);
            return false;
        }
        return isQN;
    }

    /**
     * Accepts any device whose decoded model is in the model table. For an unknown model it
     * accepts only when connectOtherDevices equals 1 and the device name is in scaleNames: with
     * connectOtherDevices 1, an unknown model and the name "QN-Scale1" the device passes, while
     * the same device is rejected when connectOtherDevices is 0.
     */
    public boolean isMatchScale(ScanResult scanResult) {
        String name = scanResult.getDevice().getName();
        String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult.getScanRecord());
        boolean nameMatch = scaleNames.contains(name);
        boolean isOtherScale = DeviceInfoManager.connectOtherDevices == 1;
        boolean isQNScale = DeviceInfoManager.containsModel(defaultModel);
        if (!isQNScale && isOtherScale && !nameMatch) {
            QNLogUtils.logAndWrite("QNBleDevice","能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备：" + name + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        } else if (!isOtherScale && !isQNScale) {
            QNLogUtils.logAndWrite("QNBleDevice","不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        }
        return true;
    }

    protected QNBleDevice(Parcel in) {
        macAddress = in.readString();
        name = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        // screenOn travels as one byte, 1 for true, and any nonzero byte reads back as true.
        screenOn = in.readByte() != 0;
        modeId = in.readString();
        scaleType = in.readInt();
    }

}
