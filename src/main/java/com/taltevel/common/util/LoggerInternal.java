/*
 * Logs through android.util.Log. Debug, info and warning output appears only when the fixed tag is
 * loggable at DEBUG, while errors are always written. The gate checks the fixed tag even when a
 * caller passes its own tag.
 */
package com.taltevel.common.util;

import android.util.Log;

/**
 * 库内部日志. 只有 isShowLog() 为 true 时才输出 (setprop log.tag.LightReader DEBUG).
 */
public class LoggerInternal {
    private static final String TAG = "LightReader";

    public static boolean isShowLog() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isShowLog()) {
            // String.valueOf prints a null message as the text null instead of passing null on.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isShowLog()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (isShowLog()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
