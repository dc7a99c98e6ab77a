/*
 * Holds a user's id, height, gender and birthday, and converts them to the BleUser form used by
 * the scale calculations. Instances are created inside the package and filled with update. The
 * Parcel writer and constructor share one field order, and a null birthday is sent as -1.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * 发给秤端的用户信息数据
 */

public class QNUser implements Parcelable {

    /**
     * These two strings are the only genders toBleUser accepts.
     */
    public static final String MAN = "male";
    public static final String WOMAN = "female";

    private String userId;
    private int height;
    private String gender;
    private Date birthDay;

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public static final Creator<QNUser> CREATOR = new Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel in) {
            return new QNUser(in);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
    }

    QNUser() {
    }

    protected QNUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthDay = in.readLong();
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
    }

    /**
     * Replaces all four fields at once and returns this, so it can be chained after the
     * constructor.
     */
    QNUser update(String userId, int height, String gender, Date birthDay) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        return this;
    }

    @Nullable
    BleUser toBleUser(@Nullable QNUser user) {
        if (user == null) {
            QNLogUtils.logAndWrite("QNUser","getBleUser--传递的用户为null");
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setBirthday(user.getBirthDay());

        // -1 marks a gender that matched neither constant.
        int sex = -1;
        if (user.getGender().equals(QNUser.MAN)) {
            sex = 1;
        } else if (user.getGender().equals(QNUser.WOMAN)) {
            sex = 0;
        }

        if (sex == -1) {
            QNLogUtils.error("QNUser","设置的性别异常");
            return null;
        }

        bleUser.setGender(sex);
        bleUser.setHeight(user.getHeight());
        bleUser.setUserId(user.getUserId());

        return bleUser;
    }

    @Override
    public String toString() {
        return "QNUser{" +
                "userId='" + userId + '\'' +
                ", height=" + height +
                ", gender='" + gender + '\'' +
                ", birthDay=" + birthDay +
                '}';
    }
}
