package com.taltevel.common.imagecache.pool;

import android.graphics.Bitmap;

/**
 * Bitmap 复用池: 不再显示的 Bitmap 放进来, 解码同样尺寸的图片时取出复用 (inBitmap)
 */
public interface BitmapPool {

    void put(Bitmap bitmap);

    /**
     * @return 宽高和格式都相同的 Bitmap, 没有时为 null
     */
    Bitmap get(int width, int height, Bitmap.Config config);
}
