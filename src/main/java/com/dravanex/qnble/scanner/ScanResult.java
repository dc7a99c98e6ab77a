/*
 * Holds one scan hit as an immutable device, parsed advertisement and RSSI. It crosses a Parcel by
 * writing the record's raw bytes and parsing them again on the way in, so the Parcel constructor
 * and writeToParcel must keep the same order: device, record bytes, RSSI.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen during a scan: the device, its parsed record and the signal strength.
 */
public class ScanResult implements Parcelable {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    protected ScanResult(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // The record is not parcelled itself; the reader gets a ScanRecord re-parsed from the
        // bytes that writeToParcel stored.
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        rssi = in.readInt();
    }

    /**
     * Throws NullPointerException when device is null, and toString calls this too.
     */
    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * The local name as advertised, which some devices do not report through BluetoothDevice.
     */
    public String getTruthLocalName() {
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        // A missing record is written as a null array, and the reading side passes that array
        // straight to parseFromBytes.
        dest.writeByteArray(scanRecord == null ? null : scanRecord.bytes);
        dest.writeInt(rssi);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + getTruthLocalName() + ", rssi=" + rssi + '}';
    }
}
