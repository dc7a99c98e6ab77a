/*
 * Holds one named value of a body composition result, with a type code and a flag that decides how
 * toString prints the value.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * 体脂数据的一个子项
 */
public class QNScaleItemData {

    private String name;
    private int type;
    private double value;
    /** 0 for a fractional value, 1 for a whole number. */
    private int valueType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    @Override
    public String toString() {
        // Whole numbers are cast to long, which truncates: 65.0 prints as 65, and 12.7 would print
        // as 12.
        return name + "=" + (valueType == 1 ? String.valueOf((long) value) : String.valueOf(value));
    }
}
