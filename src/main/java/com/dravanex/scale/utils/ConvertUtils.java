/*
 * Converts a colon-separated hex MAC string into an integer array in reversed octet order, and an
 * int into a big-endian byte array of a chosen length.
 */
package com.dravanex.scale.utils;

import com.dravanex.qnble.utils.QNLogUtils;

public class ConvertUtils {
    /**
     * 将设备字符串转为数组
     */
    public static int[] convertMacToInts(String mac) {
        String[] macAddArray = mac.split(":");
        int[] macIntAddArray = new int[macAddArray.length];
        for (int i = 0; i < macAddArray.length; i++) {
            int temp = Integer.parseInt(macAddArray[i], 16);
            // The octets are stored back to front, so "AA:BB:CC" gives {0xCC, 0xBB, 0xAA}; a part
            // that is not hex makes parseInt throw NumberFormatException.
            macIntAddArray[macIntAddArray.length - 1 - i] = temp;
            QNLogUtils.log("convertMacToInts:" + Integer.toHexString(temp) + ";i:" + i);
        }
        return macIntAddArray;
    }

    /**
     * 只适合int转byte
     */
    public static byte[] int2Bytes(int src, int bytesLen) {
        byte[] byteArrays = new byte[bytesLen];
        for (int i = 0; i < bytesLen; i++) {
            // The lowest byte lands last, so int2Bytes(0x1234, 2) gives {0x12, 0x34}, and a
            // shorter bytesLen keeps only the low bytes.
            byteArrays[bytesLen - i - 1] = (byte) ((src >> (8 * i)) & 0xFF);
        }
        return byteArrays;
    }
}
