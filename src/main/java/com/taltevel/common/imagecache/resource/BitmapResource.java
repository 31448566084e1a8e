/*
 * Holds one Bitmap as a Resource; its size is the bitmap's allocation, and recycling hands it to
 * the shared pool.
 */
package com.taltevel.common.imagecache.resource;

import android.graphics.Bitmap;

import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.util.BitmapUtils;

public class BitmapResource implements Resource<Bitmap> {

    private Bitmap mBitmap;

    public BitmapResource(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public Bitmap get() {
        return mBitmap;
    }

    /**
     * 后处理换掉了原图时调用
     */
    public void set(Bitmap bitmap) {
        // Only swaps the reference; the previous bitmap is not pooled here.
        mBitmap = bitmap;
    }

    @Override
    public int getSize() {
        return BitmapUtils.getBitmapSize(mBitmap);
    }

    /**
     * Bitmap 交给复用池, 供下一次解码复用
     */
    @Override
    public void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            ImageLoader.sBitmapPool.put(mBitmap);
        }
        // Cleared so a second recycle does nothing and getSize then reports 0.
        mBitmap = null;
    }
}
