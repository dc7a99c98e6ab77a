/*
 * Parcelable profile of the person being measured: height, birthday, gender, an id and an athlete
 * mode. ScaleBleService reads it from its start intent. calcAge derives a clamped age from the
 * birthday, and the Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BleUser implements Parcelable {
    /**身高*/
    private int height;
    /**生日*/
    private Date birthday;
    /**性别*/
    private int gender;
    /**用户id*/
    private String userId;
    /**运动员模式*/
    private int athleteType;

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getHeight() {
        return height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Age is the difference of calendar years only, ignoring month and day, clamped to 3..80. For
     * example, a difference of 1 gives 3, 95 gives 80 and 30 stays 30. With no birthday it returns
     * 0, below the clamp range.
     */
    public int calcAge() {
        if(birthday == null){
            return 0;
        }
        @SuppressWarnings("deprecation")
        int age = new Date().getYear() - birthday.getYear();
        if (age < 3) {
            return 3;
        }

        if (age > 80) {
            return 80;
        }

        return age;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BleUser() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        // A missing birthday is written as -1 milliseconds and read back as null. The fields must
        // keep this order, because the Parcel constructor reads them by position.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeInt(this.athleteType);
    }

    protected BleUser(Parcel in) {
        this.height = in.readInt();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.gender = in.readInt();
        this.userId = in.readString();
        this.athleteType = in.readInt();
    }

    /**
     * Parcelable requires this Creator so Android can rebuild users, and arrays of users, from a
     * Parcel.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };

    @Override
    public String toString() {
        return "BleUser{" +
                "height=" + height +
                ", birthday=" + birthday +
                ", gender=" + gender +
                ", userId='" + userId + '\'' +
                ", athleteType=" + athleteType +
                '}';
    }
}
