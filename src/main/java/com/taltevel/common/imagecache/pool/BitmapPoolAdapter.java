/*
 * Pool that keeps nothing: put recycles at once and get always returns null, so decoding allocates
 * a new bitmap.
 */
package com.taltevel.common.imagecache.pool;

import android.graphics.Bitmap;

/**
 * 不复用的池子 (Lollipop 以下): 放入的 Bitmap 直接回收
 */
public class BitmapPoolAdapter implements BitmapPool {

    @Override
    public void put(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public Bitmap get(int width, int height, Bitmap.Config config) {
        return null;
    }
}
