/*
 * Answers whether the running Android API level is at least a given release; each method compares
 * Build.VERSION.SDK_INT with one VERSION_CODES constant, so callers can guard calls that newer
 * platforms add.
 */
package com.taltevel.common.util;

import android.os.Build;

/**
 * 系统版本判断
 */
public class SdkVersionUtil {

    public static boolean hasGingerbread() {
        // True on the named release and on every later one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
