/*
 * Parcelable value object holding a single integer scale-unit code, passed between components
 * through Android Parcels. The Creator rebuilds it with the protected Parcel constructor. The
 * no-argument constructor leaves the unit at 0 until setScaleUnit is called.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BleScaleConfig implements Parcelable {


    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    private int scaleUnit;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.scaleUnit);
    }


    public BleScaleConfig(){

    }

    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readByte();
    }

    /**
     * Parcelable requires this Creator so Android can recreate single instances and arrays of this
     * type from a Parcel.
     */
    public static final Parcelable.Creator<BleScaleConfig> CREATOR = new Parcelable.Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel source) {
            return new BleScaleConfig(source);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };
}
