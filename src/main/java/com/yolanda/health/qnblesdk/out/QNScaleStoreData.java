/*
 * Keeps the raw parts of a reading the scale stored earlier (weight, two resistance values, time
 * and device), so body-composition values can be computed once a user is known. getStoreData must
 * run first to set the device, then setUser, and then generateScaleData recomputes the values
 * through BleScaleData and QNScaleData.convertData.
 */
package com.yolanda.health.qnblesdk.out;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * 存贮的体脂数据
 */

public class QNScaleStoreData {
    private QNBleDevice device;
    private double weight;
    private int resistance50;
    private int resistance500;
    private QNUser user;
    private Date measureTime;


    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * @return 转换重算后的真正的体脂数据
     */
    public QNScaleData generateScaleData() {
        // Returns null, with a log entry, when no user has been set or the user can't be turned
        // into a BleUser, for example when the gender is neither "male" nor "female".
        if (user == null) {
            QNLogUtils.logAndWrite("QNScaleData","generateScaleData--请先设置用户资料");
            return null;
        }

        BleUser sdkUser = user.toBleUser(user);
        if (sdkUser == null) {
            QNLogUtils.logAndWrite("QNScaleData","generateScaleData--设置的用户资料异常");
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weight);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        scaleData.init(device.getScaleType(), sdkUser);
        // The heart index is computed only when init produced a positive heart rate, from height,
        // age, gender, weight and that rate.
        if (scaleData.getHeartRate() > 0 ) {
            scaleData.setHeartIndex(scaleData.calcHeartIndex(sdkUser.getHeight(), sdkUser.calcAge(), sdkUser.getGender(), scaleData.getWeight(), scaleData.getHeartRate()));
        }
        return new QNScaleData().convertData(device, scaleData, user);
    }

    public QNScaleStoreData getStoreData(BleScaleData data, QNBleDevice device) {
        this.resistance50 = data.getResistance50();
        this.resistance500 = data.getResistance500();
        this.measureTime = data.getMeasureTime();
        this.weight = data.getWeight();
        this.device = device;
        return this;
    }

}
