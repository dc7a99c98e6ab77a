/*
 * Holds one measurement as a list of typed items, plus the user and measurement time it belongs
 * to. convertData builds the list from a computed BleScaleData. Weight and BMI are always added,
 * and each other body-composition item is added only when the device model's table entry has the
 * bit numbered like the item type set. getItem and getItemValue look items up by type, and the
 * Parcel code writes each item field by field after a leading count.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.data.FileData.ModelsBean;
import com.yolanda.health.qnblesdk.manager.DeviceInfoManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 设备返回的测量数据
 */

public class QNScaleData implements Parcelable {

    private QNUser user;
    private Date measureTime;
    /**
     * Starts empty and is only appended to; convertData adds to whatever is already here, so
     * calling it twice on one instance duplicates items.
     */
    private List<QNScaleItemData> items = new ArrayList<>();

    /**
     * @return 获取所有的item类型数据
     */
    public List<QNScaleItemData> getAllItem() {
        // Returns the live list, so changes made by the caller show up in later lookups and in
        // parceling.
        return items;
    }

    /**
     * @return 返回重算后的用户数据
     */
    public QNUser getQnUser() {
        return user;
    }

    /**
     * 设置重算后的用户数据
     *
     * @param qnUser
     */
    public void setQnUser(QNUser qnUser) {
        this.user = qnUser;
    }

    /**
     * 测量时间
     *
     * @return
     */
    public Date getMeasureTime() {
        return measureTime;
    }

    /**
     * 设置测量时间
     *
     * @param measureTime
     */
    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public static final Creator<QNScaleData> CREATOR = new Creator<QNScaleData>() {
        @Override
        public QNScaleData createFromParcel(Parcel in) {
            return new QNScaleData(in);
        }

        @Override
        public QNScaleData[] newArray(int size) {
            return new QNScaleData[size];
        }
    };

    /**
     * 根据类型获取体脂数据的子项
     *
     * @param type 数据类型
     * @return item
     */
    public QNScaleItemData getItem(int type) {
        // Linear scan that returns the first item with this type, or null when none matches.
        for (QNScaleItemData item : items) {
            if (type == item.getType()) {
                return item;
            }
        }
        return null;
    }

    /**
     * 根据类型获取体脂数据子项的值
     *
     * @param type 数据类型
     * @return 数据值
     */
    public Double getItemValue(int type) {
        // Unlike getItem, a missing type yields 0.0 rather than null, so a caller can't tell an
        // absent item from a zero value.
        for (QNScaleItemData item : items) {
            if (type == item.getType()) {
                return item.getValue();
            }
        }
        return 0.0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.user, flags);
        // A null time is written as -1 and mapped back to null by the Parcel constructor.
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        // The item count goes first so the reader knows how many four-field groups follow; the
        // field order here must match the reads in the Parcel constructor.
        dest.writeInt(this.items.size());
        for (QNScaleItemData item : this.items) {
            dest.writeString(item.getName());
            dest.writeInt(item.getType());
            dest.writeDouble(item.getValue());
            dest.writeInt(item.getValueType());
        }
    }

    public QNScaleData() {
    }

    protected QNScaleData(Parcel in) {
        this.user = in.readParcelable(QNUser.class.getClassLoader());

        long tmpMeasureTime = in.readLong();
        this.measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        // The count is read once into i and counted down, so a count of zero adds no items.
        for (int i = in.readInt(); i > 0; i--) {
            QNScaleItemData item = new QNScaleItemData();
            item.setName(in.readString());
            item.setType(in.readInt());
            item.setValue(in.readDouble());
            item.setValueType(in.readInt());
            this.items.add(item);
        }
    }

    /**
     * Fills this instance from leData and returns it. The model entry is looked up by the device's
     * modeId, so device must carry a modeId that DeviceInfoManager's table knows. Each item's type
     * number matches the bit tested: with bit 7 set, type 7 is added with leData's muscle value.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData leData, QNUser qnUser) {
        this.user = qnUser;
        this.measureTime = leData.getMeasureTime();

        //体重
        QNScaleItemData weightItem = new QNScaleItemData();
        weightItem.setName("weight");
        weightItem.setType(1);
        weightItem.setValue(leData.getWeight());
        weightItem.setValueType(0);
        // Weight (type 1) and BMI (type 2) are added for every model, before any bit checks.
        items.add(weightItem);
        //bmi
        QNScaleItemData bmiItem = new QNScaleItemData();
        bmiItem.setName("BMI");
        bmiItem.setType(2);
        bmiItem.setValue(leData.getBmi());
        bmiItem.setValueType(0);
        items.add(bmiItem);
        // This entry's bits decide which of types 3 to 15 and 17 appear in the result.
        ModelsBean bean = DeviceInfoManager.getModelsBean(device.getModeId());
        //bodyfat
        if(bean.isBitSet(3)) {
            QNScaleItemData bodyfatItem = new QNScaleItemData();
            bodyfatItem.setName("body fat rage");
            bodyfatItem.setType(3);
            bodyfatItem.setValue(leData.getBodyfat());
            bodyfatItem.setValueType(0);
            items.add(bodyfatItem);
        }
        //皮下脂肪
        if (bean.isBitSet(4)) {
            QNScaleItemData subFatItem = new QNScaleItemData();
            subFatItem.setName("subcutaneous fat");
            subFatItem.setType(4);
            subFatItem.setValue(leData.getSubfat());
            subFatItem.setValueType(0);
            items.add(subFatItem);
        }
        //内脏脂肪
        if (bean.isBitSet(5)) {
            QNScaleItemData visFatItem = new QNScaleItemData();
            visFatItem.setName("visceral fat");
            visFatItem.setType(5);
            visFatItem.setValue(leData.getVisfat());
            // Value type 1 is used for visceral fat, BMR, body type, metabolic age and heart rate;
            // every other item uses 0.
            visFatItem.setValueType(1);
            items.add(visFatItem);
        }
        //水分
        if (bean.isBitSet(6)) {
            QNScaleItemData waterItem = new QNScaleItemData();
            waterItem.setName("body water rate");
            waterItem.setType(6);
            waterItem.setValue(leData.getWater());
            waterItem.setValueType(0);
            items.add(waterItem);
        }
        //肌肉
        if (bean.isBitSet(7)) {
            QNScaleItemData muscleRateItem = new QNScaleItemData();
            muscleRateItem.setName("muscle rate");
            muscleRateItem.setType(7);
            muscleRateItem.setValue(leData.getMuscle());
            muscleRateItem.setValueType(0);
            items.add(muscleRateItem);
        }
        //骨量
        if (bean.isBitSet(8)) {
            QNScaleItemData boneItem = new QNScaleItemData();
            boneItem.setName("bone mass");
            boneItem.setType(8);
            boneItem.setValue(leData.getBone());
            boneItem.setValueType(0);
            items.add(boneItem);
        }
        //基础代谢
        if (bean.isBitSet(9)) {
            QNScaleItemData bmrItem = new QNScaleItemData();
            bmrItem.setName("BMR");
            bmrItem.setType(9);
            bmrItem.setValue(leData.getBmr());
            bmrItem.setValueType(1);
            items.add(bmrItem);
        }
        //身体类型
        if (bean.isBitSet(10)) {
            QNScaleItemData bodyItem = new QNScaleItemData();
            bodyItem.setName("body type");
            bodyItem.setType(10);
            bodyItem.setValue(leData.getBodyShape());
            bodyItem.setValueType(1);
            items.add(bodyItem);
        }
        //蛋白质
        if (bean.isBitSet(11)) {
            QNScaleItemData proteinItem = new QNScaleItemData();
            proteinItem.setName("protein");
            proteinItem.setType(11);
            proteinItem.setValue(leData.getProtein());
            proteinItem.setValueType(0);
            items.add(proteinItem);
        }
        //去脂体重
        if (bean.isBitSet(12)) {
            QNScaleItemData lbmItem = new QNScaleItemData();
            lbmItem.setName("lean body weight");
            lbmItem.setType(12);
            lbmItem.setValue(leData.getLbm());
            lbmItem.setValueType(0);
            items.add(lbmItem);
        }
        //肌肉含量
        if (bean.isBitSet(13)) {
            QNScaleItemData muscleMassItem = new QNScaleItemData();
            muscleMassItem.setName("muscle mass");
            muscleMassItem.setType(13);
            muscleMassItem.setValue(leData.getMuscleMass());
            muscleMassItem.setValueType(0);
            items.add(muscleMassItem);
        }
        //代谢年龄
        if (bean.isBitSet(14)) {
            QNScaleItemData ageItem = new QNScaleItemData();
            ageItem.setName("metabolic age");
            ageItem.setType(14);
            ageItem.setValue(leData.getBodyAge());
            ageItem.setValueType(1);
            items.add(ageItem);
        }
        //健康分数
        if (bean.isBitSet(15)) {
            QNScaleItemData scoreItem = new QNScaleItemData();
            scoreItem.setName("health score");
            scoreItem.setType(15);
            scoreItem.setValue(leData.getScore());
            scoreItem.setValueType(0);
            items.add(scoreItem);
        }

        //心率
        if(leData.getHeartRate() >= 0 || bean.isBitSet(16)) {
            QNScaleItemData heartRateItem = new QNScaleItemData();
            heartRateItem.setName("heart rate");
            heartRateItem.setType(16);
            heartRateItem.setValue(leData.getHeartRate()>=0?leData.getHeartRate():0);
            heartRateItem.setValueType(1);
            items.add(heartRateItem);
        }

        //动脉硬化
        if(bean.isBitSet(17)) {
            QNScaleItemData heartIndexItem = new QNScaleItemData();
            heartIndexItem.setName("heart index");
            heartIndexItem.setType(17);
            heartIndexItem.setValue(leData.getHeartIndex());
            heartIndexItem.setValueType(0);
            items.add(heartIndexItem);
        }

        return this;
    }
}
