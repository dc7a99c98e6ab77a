/*
 * Carries one scale measurement and, after init, the body composition derived from it. init reads
 * weight and the two resistances, takes height, age and gender from the user, and overwrites the
 * derived fields that the getters return. calcHeartIndex writes no field; it only computes from
 * its arguments. writeToParcel and the Parcel constructor move every field in one fixed order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One measurement from the scale: weight, the two resistances, and the body composition that
 * init derives from them for a user.
 */
public class BleScaleData implements Parcelable {

    private String mac;
    private Date measureTime;
    private int method;
    private int gender;
    private boolean hasMeasured;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    private int heartRate;
    private double heartIndex;

    private double bmi;
    private double bodyfat;
    private double subfat;
    private int visfat;
    private double water;
    private double muscle;
    private double bone;
    private int bmr;
    private int bodyShape;
    private double protein;
    private double lbm;
    private double muscleMass;
    private int bodyAge;
    private double score;

    public BleScaleData() {
    }

    /**
     * Derives the body composition from weight, height, age, gender and resistance. BMI needs no
     * resistance; without one every other value stays 0. Double frequency scales (algorithms 3
     * and 4) use the 500 kHz resistance for body water when they report one.
     * Sources: fat-free mass and total body water, Sun et al. 2003; skeletal muscle, Janssen et
     * al. 2000; BMR, Katch-McArdle; body age, Mifflin-St Jeor solved for age.
     */
    public void init(int algorithm, BleUser user) {
        double height = user.getHeight();
        int age = user.calcAge();
        boolean male = user.getGender() == 1;
        double w = weight;
        // BMI is set even without resistance; height / 100 turns 175 into 1.75, so 70 kg gives 70
        // / 3.0625 = 22.86, stored as 22.9. Weight must be positive, since the percentages below
        // divide by w.
        bmi = round1(w / Math.pow(height / 100, 2));
        double r = resistance50;
        // Returns with only bmi updated, so every other derived field keeps its previous value,
        // which is 0 on a new object.
        if (r <= 0) {
            return;
        }
        // The 500 kHz reading is used only by algorithms 3 and 4 and only when positive; otherwise
        // the 50 kHz value serves for water as well.
        double rWater = (algorithm == 3 || algorithm == 4) && resistance500 > 0 ? resistance500 : r;
        // Feeds lean mass and muscle; height 175 and resistance 500 give 30625 / 500 = 61.25.
        double h2r = height * height / r;
        // For that man at 70 kg: -10.68 + 0.65*61.25 + 0.26*70 + 0.02*500 = 57.33 kg, so fat is
        // (70 - 57.33) / 70 = 18.1%.
        double lbmKg = male ? -10.68 + 0.65 * h2r + 0.26 * w + 0.02 * r
                : -9.53 + 0.69 * h2r + 0.17 * w + 0.02 * r;
        double fat = (w - lbmKg) / w * 100;
        // Uses rWater: with 450 it is 1.20 + 30.63 + 12.6 = 44.43 kg, 63.5% of 70 kg; with 500 it
        // would be 59.1%.
        double tbw = (male ? 1.20 : 3.75) + 0.45 * height * height / rWater + (male ? 0.18 : 0.11) * w;
        // Loses 0.071 kg per year of age: 24.56 + 3.825 - 2.13 + 5.102 = 31.36 kg at age 30.
        double muscleKg = 0.401 * h2r + (male ? 3.825 : 0) - 0.071 * age + 5.102;
        double boneKg = 0.07 * lbmKg;
        // Depends on lean mass only: 370 + 21.6*57.33 = 1608 kcal.
        double bmrKcal = 370 + 21.6 * lbmKg;

        lbm = round1(lbmKg);
        bodyfat = round1(fat);
        subfat = round1(0.85 * fat);
        water = round1(tbw / w * 100);
        muscleMass = round1(muscleKg);
        muscle = round1(muscleKg / w * 100);
        bone = round1(boneKg);
        // What is left of lean mass after water and bone: (57.33 - 44.43 - 4.01) / 70 = 12.7%.
        protein = round1((lbmKg - tbw - boneKg) / w * 100);
        bmr = (int) Math.round(bmrKcal);
        // The age at which that equation yields bmrKcal: (700 + 1093.75 + 5 - 1608.4) / 5 = 38.1,
        // rounded to 38 and clamped to 18..80.
        double mifflinAge = (10 * w + 6.25 * height + (male ? 5 : -161) - bmrKcal) / 5;
        bodyAge = (int) Math.max(18, Math.min(80, Math.round(mifflinAge)));
        // Uses the rounded bmi field: 3 + 0.4*22.9*1.2 - 6 = 7.99, which rounds to 8 before the
        // 1..30 clamp.
        double visfatLevel = 0.1 * age + 0.4 * bmi * (male ? 1.2 : 1) - 6;
        visfat = (int) Math.max(1, Math.min(30, Math.round(visfatLevel)));
        // Classes are 0 below the normal band, 1 inside, 2 above; fat's band runs from fatLow to
        // fatLow + 10, i.e. 11..21 for men and 21..31 for women.
        int bmiClass = bmi < 18.5 ? 0 : bmi < 25 ? 1 : 2;
        double fatLow = male ? 11 : 21;
        int fatClass = fat < fatLow ? 0 : fat <= fatLow + 10 ? 1 : 2;
        // Yields 1..9; BMI 22.9 (class 1) with 18.1% fat (class 1) gives 5.
        bodyShape = 3 * bmiClass + fatClass + 1;
        // Two points off per BMI unit from 22 and one per fat point from the target, then clamped
        // to 0..100: 100 - 1.8 - 2.1 = 96.1.
        double healthScore = 100 - 2 * Math.abs(bmi - 22) - Math.abs(fat - (male ? 16 : 26));
        score = round1(Math.max(0, Math.min(100, healthScore)));
    }

    /**
     * Cardiac index in L/min/m2: heart rate times stroke volume over body surface area (Du Bois).
     * The stroke volume is 70 mL (male) or 60 mL (female), less 0.2 mL per year over 30.
     */
    public double calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // No reduction up to age 30; a man of 40 gets 68 mL.
        double strokeVolume = (gender == 1 ? 70 : 60) - 0.2 * Math.max(0, age - 30);
        double bsa = 0.007184 * Math.pow(weight, 0.425) * Math.pow(height, 0.725);
        // Dividing by 1000 turns mL into litres: 70 bpm times 70 mL is 4.9 L/min, over about 1.85
        // m2 for 70 kg and 175 cm, giving 2.7.
        return round1(heartRate * strokeVolume / 1000 / bsa);
    }

    private static double round1(double value) {
        // Math.round sends halves upward: 22.857 becomes 229 / 10.0 = 22.9, and -0.25 becomes
        // -0.2.
        return Math.round(value * 10) / 10.0;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public double getWater() {
        return water;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getBone() {
        return bone;
    }

    public int getBmr() {
        return bmr;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public double getProtein() {
        return protein;
    }

    public double getLbm() {
        return lbm;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public double getScore() {
        return score;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        // -1 marks a missing time, so a Date of exactly -1 ms also comes back as null.
        dest.writeLong(measureTime != null ? measureTime.getTime() : -1);
        dest.writeInt(method);
        dest.writeInt(gender);
        // Read back as true for any nonzero byte.
        dest.writeByte(hasMeasured ? (byte) 1 : (byte) 0);
        dest.writeDouble(weight);
        dest.writeInt(resistance50);
        dest.writeInt(resistance500);
        dest.writeInt(trueResistance50);
        dest.writeInt(trueResistance500);
        dest.writeInt(heartRate);
        dest.writeDouble(heartIndex);
        dest.writeDouble(bmi);
        dest.writeDouble(bodyfat);
        dest.writeDouble(subfat);
        dest.writeInt(visfat);
        dest.writeDouble(water);
        dest.writeDouble(muscle);
        dest.writeDouble(bone);
        dest.writeInt(bmr);
        dest.writeInt(bodyShape);
        dest.writeDouble(protein);
        dest.writeDouble(lbm);
        dest.writeDouble(muscleMass);
        dest.writeInt(bodyAge);
        dest.writeDouble(score);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected BleScaleData(Parcel in) {
        mac = in.readString();
        long time = in.readLong();
        measureTime = time == -1 ? null : new Date(time);
        method = in.readInt();
        gender = in.readInt();
        hasMeasured = in.readByte() != 0;
        weight = in.readDouble();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        trueResistance50 = in.readInt();
        trueResistance500 = in.readInt();
        heartRate = in.readInt();
        heartIndex = in.readDouble();
        bmi = in.readDouble();
        bodyfat = in.readDouble();
        subfat = in.readDouble();
        visfat = in.readInt();
        water = in.readDouble();
        muscle = in.readDouble();
        bone = in.readDouble();
        bmr = in.readInt();
        bodyShape = in.readInt();
        protein = in.readDouble();
        lbm = in.readDouble();
        muscleMass = in.readDouble();
        bodyAge = in.readInt();
        score = in.readDouble();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };

    @Override
    public String toString() {
        return "BleScaleData{" +
                "mac='" + mac + '\'' +
                ", measureTime=" + measureTime +
                ", method=" + method +
                ", weight=" + weight +
                ", resistance50=" + resistance50 +
                ", resistance500=" + resistance500 +
                ", heartRate=" + heartRate +
                ", bmi=" + bmi +
                ", bodyfat=" + bodyfat +
                ", water=" + water +
                ", muscleMass=" + muscleMass +
                ", bmr=" + bmr +
                '}';
    }
}
