/*
 * Reads the first manufacturer-specific entry of a BLE scan record to get two things: whether the
 * device still needs configuring, and a four-hex-digit internal model code; each falls back to a
 * default when the entry is missing or too short.
 */
package com.dravanex.scale.utils;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleBleUtils {

    /**
     * 判断是信息类型是否需要配置
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        boolean isNeedConfig = true;
        SparseArray<byte[]> manufacturers = scanRecord.getManufacturerSpecificData();
        if (manufacturers != null && manufacturers.size() > 0) {
            byte[] array = manufacturers.valueAt(0);
            if (array != null && array.length > 3) {
                // Byte 3 equal to 1 means no configuration is needed; any other value, a missing
                // entry or an array of four bytes or fewer keeps the default true.
                isNeedConfig = array[3] != (byte) 1;
            }
        }
        return isNeedConfig;
    }

    /**
     * 解析内部模式
     */
    public static String decodeInternalModel(ScanRecord scanRecord) {
        String internalModel = "0000";
        SparseArray<byte[]> manufacturers = scanRecord.getManufacturerSpecificData();
        if (manufacturers != null && manufacturers.size() > 0) {
            byte[] array = manufacturers.valueAt(0);
            if (array != null) {
                if (array.length > 1) {
                    // The first two bytes become uppercase hex, e.g. {0x0A, 0xF3} gives "0AF3";
                    // fewer than two bytes keeps "0000".
                    internalModel = String.format("%02X%02X", array[0], array[1]);
                }
            }
        }
        QNLogUtils.log("ScaleBleUtils", "decodeInternalModel:" + internalModel);
        return internalModel;
    }
}
