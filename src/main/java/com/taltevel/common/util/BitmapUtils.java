/*
 * Counts a bitmap's whole allocation, which can exceed its pixel bytes after inBitmap reuse; null
 * counts as 0.
 */
package com.taltevel.common.util;

import android.graphics.Bitmap;

/**
 * Bitmap 工具类
 */
public class BitmapUtils {

    /**
     * @return bitmap 占用的字节数
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }
}
