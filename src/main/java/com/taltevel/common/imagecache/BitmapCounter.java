/*
 * Keeps a synchronized tally of how many bitmaps are held and their total byte size, against a
 * fixed count limit and size limit. increase admits a bitmap only while both limits hold, and
 * decrease subtracts one. Each size is computed again by BitmapUtils.getBitmapSize on every call,
 * so each successful increase should be paired with exactly one decrease for the same bitmap.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import com.taltevel.common.util.BitmapUtils;
import com.taltevel.common.util.LoggerInternal;

public class BitmapCounter {
  private static BitmapCounter instance = new BitmapCounter(9999999, 999999999);
  private int mCount;
  private long mSize;
  private final int mMaxSize;
  private final int mMaxCount;

  public static BitmapCounter getInstance() {
    return instance;
  }

  public BitmapCounter(int maxCount, int maxSize) {
    mMaxCount = maxCount;
    mMaxSize = maxSize;
  }

  public synchronized boolean increase(Bitmap bitmap) {
    int size = BitmapUtils.getBitmapSize(bitmap);
    // Both checks use the totals before this bitmap. With mCount 2, mMaxCount 3, mSize 100, size
    // 50 and mMaxSize 150, 150 <= 150 passes and the bitmap is counted.
    boolean bitmapSizeOk = mCount < mMaxCount && mSize + size <= mMaxSize;
    if (bitmapSizeOk) {
      mCount++;
      mSize += size;
      LoggerInternal.d("zhuys", "bitmapCounter increase " + mSize + ", " + mCount);
      return true;
    } else {
      return false;
    }
  }

  public synchronized void decrease(Bitmap bitmap) {
    int size = BitmapUtils.getBitmapSize(bitmap);
    mSize -= size;
    mCount--;
    LoggerInternal.d("zhuys", "bitmapCounter decrease " + mSize + ", " + mCount);
  }

  public synchronized int getCount() {
    return mCount;
  }

  public synchronized long getSize() {
    return mSize;
  }

}
