/*
 * Holds mutable bitmaps up to a byte budget for reuse as inBitmap. put adds at the head and
 * recycles from the tail while the pool is over budget. get scans from the newest entry for an
 * exact width, height and config match. Both methods are synchronized, so the list and the byte
 * total stay consistent across threads.
 */
package com.taltevel.common.imagecache.pool;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.taltevel.common.util.BitmapUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 按 LRU 淘汰的 Bitmap 复用池, 总字节数不超过 maxSize, 超出时回收最早放入的
 */
public class LruBitmapPool implements BitmapPool {

    private final int mMaxSize;
    private int mCurrentSize;
    private final LinkedList<Bitmap> mBitmaps = new LinkedList<Bitmap>();

    public LruBitmapPool(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public synchronized void put(Bitmap bitmap) {
        int size = BitmapUtils.getBitmapSize(bitmap);
        // 只有可修改的 Bitmap 才能用作 inBitmap
        if (bitmap.isRecycled() || !bitmap.isMutable() || size > mMaxSize) {
            // This also catches a bitmap larger than the whole budget, which is recycled rather
            // than emptying the pool for it.
            bitmap.recycle();
            return;
        }
        mBitmaps.addFirst(bitmap);
        mCurrentSize += size;
        // With a 10 MB budget, a third 4 MB put reaches 12 MB, so the oldest bitmap is recycled
        // and 8 MB remain.
        while (mCurrentSize > mMaxSize) {
            Bitmap eldest = mBitmaps.removeLast();
            mCurrentSize -= BitmapUtils.getBitmapSize(eldest);
            eldest.recycle();
        }
    }

    @Override
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        Iterator<Bitmap> iterator = mBitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                iterator.remove();
                mCurrentSize -= BitmapUtils.getBitmapSize(bitmap);
                // Cleared to transparent so the previous image's pixels do not show through.
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return null;
    }
}
