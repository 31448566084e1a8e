/*
 * Converts dip to pixels with the system display density, rounding half up (10 dip at density 1.5
 * gives 15), and compares the build manufacturer name.
 */
package com.taltevel.common.util;

import android.content.res.Resources;
import android.os.Build;

/**
 * 设备相关工具类
 */
public class DeviceUtil {

    public static int dip2px(float dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * OPPO 的 ColorOS
     */
    public static boolean isColorOS() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
