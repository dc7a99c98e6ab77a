package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * SDK log helper: every message goes to logcat under the given tag, or "QNBle" when none is given.
 */
public class QNLogUtils {

    private static final String TAG = "QNBle";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Messages worth keeping in a device log are written at info level.
     */
    public static void logAndWrite(String msg) {
        logAndWrite(TAG, msg);
    }

    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void companyLog(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Bytes as upper-case hex pairs separated by spaces, e.g. {0x12, 0x0F} gives "12 0F".
     */
    public static String byte2hex(byte[] bytes) {
        // null gives the text "null" instead of throwing; an empty array gives "".
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The separator goes only between pairs, never at the end.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // %02X prints a negative byte as unsigned, so (byte) 0xF0 gives "F0". The output is
            // always two digits.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
