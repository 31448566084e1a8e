/*
 * Adapts one DiskLruCache directory to DiskCache, storing each URL under its hashed key with a
 * single value per entry. initDiskCache opens the cache, then clears the starting flag and wakes
 * any waiters. processBitmap blocks until that has happened. On a hit it returns the snapshot's
 * stream; on a miss it downloads into a new entry and reads it back. An md5, if given, is checked
 * only for entries that were just downloaded. Every lifecycle change holds mHttpDiskCacheLock.
 */
package com.taltevel.common.imagecache;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.taltevel.common.DiskCacheInitFailedException;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IllegalFormatException;

public class DiskLruCacheWrapper implements DiskCache {

  private final static String TAG = "ImageFetcher";
  private DiskLruCache mHttpDiskCache;
  private File mHttpCacheDir;
  /**
   * True until initDiskCache finishes, so processBitmap waits for the open attempt instead of
   * seeing a null cache too early.
   */
  private boolean mHttpDiskCacheStarting = true;
  private final Object mHttpDiskCacheLock = new Object();
  private int mMaxSize;
  /**
   * Index of the only value in each entry, matching valueCount 1 passed to DiskLruCache.open.
   */
  private final static int DISK_CACHE_INDEX = 0;
  /**
   * Source reported on a cache hit; a miss reports Http instead.
   */
  private ImgSource mImgSource;

  public DiskLruCacheWrapper(File cacheDir, int maxSize, ImgSource imgSource) {
    mHttpCacheDir = cacheDir;
    mMaxSize = maxSize;
    mImgSource = imgSource;
  }

  /**
   * 初始化磁盘缓存，初始化失败时磁盘缓存为空
   */
  @Override
  public void initDiskCache() {
    // Set up disk cache
    if (!mHttpCacheDir.exists()) {
      mHttpCacheDir.mkdirs();
    }

    // ImgReq Cache
    synchronized (mHttpDiskCacheLock) {
      // Opens only when free space exceeds the max size. Otherwise mHttpDiskCache stays null and
      // processBitmap throws DiskCacheInitFailedException.
      if (ImageCache.getUsableSpace(mHttpCacheDir) > mMaxSize) {
        try {
          // App version 1 and one value per key.
          mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1, mMaxSize);
          LoggerInternal.d(TAG, "HTTP cache initialized");
        } catch (IOException e) {
          mHttpDiskCache = null;
        } catch (IllegalArgumentException e) {
          mHttpDiskCache = null;
        }
      }
      // Runs even when the open failed or was skipped, so threads waiting in processBitmap are
      // released.
      mHttpDiskCacheStarting = false;
      mHttpDiskCacheLock.notifyAll();
    }
  }

  @Override
  public void clearCache() {
    synchronized (mHttpDiskCacheLock) {
      if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
        try {
          // delete closes the cache and removes its files. The wrapper then reopens it below
          // through initDiskCache, which takes this same lock again; Java monitors are reentrant,
          // so this does not block.
          mHttpDiskCache.delete();
          LoggerInternal.d(TAG, "HTTP cache cleared");
        } catch (Exception e) {
          LoggerInternal.e(TAG, "clearCacheInternal - " + e);
        }
        mHttpDiskCache = null;
        // Set before reopening; initDiskCache clears it again and notifies waiters.
        mHttpDiskCacheStarting = true;
        initDiskCache();
      }
    }
  }

  @Override
  public void flushCache() {
    synchronized (mHttpDiskCacheLock) {
      if (mHttpDiskCache != null) {
        try {
          mHttpDiskCache.flush();
          LoggerInternal.d(TAG, "HTTP cache flushed");
        } catch (IOException e) {
          LoggerInternal.e(TAG, "flush - " + e);
        } catch (IllegalArgumentException e) {
          LoggerInternal.e(TAG, "flush - " + e);
        }
      }
    }
  }

  @Override
  public void closeCache() {
    synchronized (mHttpDiskCacheLock) {
      if (mHttpDiskCache != null) {
        try {
          if (!mHttpDiskCache.isClosed()) {
            mHttpDiskCache.close();
            mHttpDiskCache = null;
            LoggerInternal.d(TAG, "HTTP cache closed");
          }
        } catch (IOException e) {
          LoggerInternal.e(TAG, "closeCacheInternal - " + e);
        }
      }
    }
  }

  @NonNull
  @Override
  public String getFileName(String url) {
    // Follows DiskLruCache's clean-file naming for value index 0, giving the form dir/hash.0.
    return mHttpCacheDir.getAbsolutePath() + File.separator + ImageCache.hashKeyForDisk(url)
        + ".0";
  }

  void checkMd5(String url, String md5, ImageWorker.InputStreamAndFrom inputStreamAndFrom)
      throws FileNotFoundException, ImageLoadingException {
    // Only fresh downloads are verified. Cache hits, requests without an md5 and a missing file
    // all skip the check.
    if (inputStreamAndFrom.mImgSource == ImgSource.Http
        && !TextUtils.isEmpty(md5)) {
      String filePath = getFileName(url);
      File file = new File(filePath);
      if (file.exists()) {
        String fileMd5 = MD5Util.getFileMD5(new FileInputStream(file));
        if (!md5.equals(fileMd5)) {
          throw new ImageLoadingException(ErrorType.HttpMd5Error);
        }
      }
    }
  }

  @Override
  public ImageWorker.InputStreamAndFrom processBitmap(String url, String md5,
                                                      ImageFetcher.Downloader downloader,
                                                      HttpDownloadListener downloadListener,
                                                      int connTimeout, int readTimeout)
      throws DiskCacheInitFailedException, ImageLoadingException {
    LoggerInternal.d(TAG, "processBitmap - " + url);

    ImageWorker.InputStreamAndFrom inputStreamAndFrom = new ImageWorker.InputStreamAndFrom();
    // Wait for disk cache to initialize
    if (mHttpDiskCacheStarting) {
      synchronized (mHttpDiskCacheLock) {
        while (mHttpDiskCacheStarting) {
          try {
            mHttpDiskCacheLock.wait();
          } catch (InterruptedException e) {
            // Keeps the interrupt and stops waiting. The result holds no stream: nothing found.
            Thread.currentThread().interrupt();
            return inputStreamAndFrom;
          }
        }
      }
    }

    // Init has finished but the open was skipped or failed. ImageFetcher catches this and
    // downloads without the disk cache.
    if (mHttpDiskCache == null) {
      throw new DiskCacheInitFailedException();
    }

    DiskLruCache.Snapshot snapshot = null;
    try {
      String key = ImageCache.hashKeyForDisk(url);
      snapshot = mHttpDiskCache.get(key);
      if (snapshot == null) {
        inputStreamAndFrom.mImgSource = ImgSource.Http;
        Log.d(TAG, "processBitmap, not found in http cache, downloading...");
        // edit returns null while another edit of this key is in progress. The download is then
        // skipped, and the get below may still find nothing.
        DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
        if (editor != null) {
          try {
            OutputStream outputStream = editor.newOutputStream(DISK_CACHE_INDEX);
            downloader
                .downloadUrlToStream(url, outputStream, downloadListener, connTimeout, readTimeout);
            // commit publishes the entry; the second get then gives a snapshot to read from.
            editor.commit();
          } catch (ImageLoadingException e) {
            // Discards the partly written entry before rethrowing, so the key is not left
            // half-written.
            editor.abort();
            throw e;
          }
        }
        snapshot = mHttpDiskCache.get(key);
      } else {
        inputStreamAndFrom.mImgSource = mImgSource;
      }
      if (snapshot != null) {
        checkMd5(url, md5, inputStreamAndFrom);
        // The snapshot is left open because its stream goes to the caller.
        inputStreamAndFrom.mInputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
      }
      return inputStreamAndFrom;
    } catch (IOException e) {
      LoggerInternal.e(TAG, "processBitmap - " + e);
    } catch (IllegalFormatException e) {
      LoggerInternal.e(TAG, "processBitmap - " + e);
    } catch (IllegalStateException e) {
      LoggerInternal.e(TAG, "processBitmap - " + e);
    } catch (ImageLoadingException e) {
      // An md5 mismatch from checkMd5. The stream was not handed out, so the snapshot is closed.
      if (snapshot != null) {
        snapshot.close();
      }
      throw e;
    }

    // Closes a snapshot whose stream was never handed out, for example when checkMd5 could not
    // open the file.
    if (inputStreamAndFrom.mInputStream == null && snapshot != null) {
      snapshot.close();
    }
    return inputStreamAndFrom;
  }
}
