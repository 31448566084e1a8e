/*
 * Singleton image loader that turns a request into an input stream plus the source it came from.
 * newInstance builds it once from ImageLoaderInitConfig: a main disk cache, an optional second
 * one, default timeouts, and a memory cache sized by percent. If construction throws
 * ImageLoaderInitFailedException, a NullableImageFetcher is returned instead and the singleton
 * stays unset. processBitmap either downloads straight into memory or hands the request to the
 * chosen DiskCache with the inner Downloader, falling back to the direct download when that cache
 * failed to open.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.taltevel.common.DiskCacheInitFailedException;
import com.taltevel.common.imagecache.resource.ByteArrayInputStream2;
import com.taltevel.common.util.IOUtils;
import com.taltevel.common.util.MD5Util;
import com.taltevel.common.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

@Deprecated
public class ImageFetcher extends ImageWorker {

  private final static String TAG = "ImageFetcher";

  /**
   * Built in init; mSecondDiskCache stays null unless a second path is configured.
   */
  private DiskCache mMainDiskCache;
  private DiskCache mSecondDiskCache;

  /**
   * Defaults from the config, used when a request's own timeout is zero or negative.
   */
  private int mConnTimeout;
  private int mReadTimeout;

  /**
   * Set by the config constructor and passed to NetworkUtil for connectivity checks.
   */
  private Context mAppContext = null;
  private static ImageFetcher instance;
  /**
   * One Downloader per fetcher; its buffer is per thread, so downloads on the same thread share
   * it.
   */
  private Downloader mDownloader = new Downloader();

  DiskCache getMainDiskCache() {
    return mMainDiskCache;
  }

  DiskCache getSecondDiskCache() {
    return mSecondDiskCache;
  }

  /**
   * Prints a stack trace and returns null when newInstance has not yet succeeded.
   */
  public static ImageFetcher getInstance() {
    if (instance == null) {
      try {
        throw new Exception("没有初始化path路径");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return instance;
  }

  public static ImageFetcher newInstance(Context appContext,
                                         ImageLoaderInitConfig config) {
    // Later calls return the existing instance and ignore their arguments.
    if (instance == null) {
      try {
        instance = new ImageFetcher(appContext, config);
      } catch (ImageLoaderInitFailedException e) {
        Log.w(TAG, "ImageFetcher init failed");
        // The fallback is not stored, so a later call tries construction again.
        return new NullableImageFetcher(appContext);
      }
    }
    return instance;
  }

  /**
   * Leaves disk caches, timeouts and mAppContext unset.
   */
  ImageFetcher(Context context) {
    super(context);
  }

  private ImageFetcher(Context context, ImageLoaderInitConfig config) {
    super(context);
    // init only builds the disk cache wrappers; they are opened later by initDiskCacheInternal.
    init(context, config);
    ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams();
    imageCacheParams.setMemCacheSizePercent(config.getMemLruCacheSizePercent());
    setImageCache(imageCacheParams);
    mAppContext = context;
  }

  private void init(Context context, ImageLoaderInitConfig config) {
    // Only logs when there is no active connection; construction continues either way.
    checkConnection(context);
    mConnTimeout = config.getConnectionTimeoutMs();
    mReadTimeout = config.getReadTimeoutMs();
    mMainDiskCache = new DiskLruCacheWrapper(
        ImageCache.getDiskCacheDir(context, config.getMainPath()), config.getMainMaxSize(),
        ImgSource.DiskCache
    );
    if (!TextUtils.isEmpty(config.getSecondPath())) {
      mSecondDiskCache = new DiskLruCacheWrapper(
          ImageCache.getDiskCacheDir(context, config.getSecondPath()), config.getSecondMaxSize(),
          ImgSource.DiskCustom
      );
    }
  }

  @Override
  protected void initDiskCacheInternal() {
    // Each lifecycle hook does ImageWorker's part first, then the main cache, then the second
    // cache if present.
    super.initDiskCacheInternal();
    mMainDiskCache.initDiskCache();
    if (mSecondDiskCache != null) {
      mSecondDiskCache.initDiskCache();
    }
  }

  @Override
  protected void clearCacheInternal() {
    super.clearCacheInternal();
    mMainDiskCache.clearCache();
    if (mSecondDiskCache != null) {
      mSecondDiskCache.clearCache();
    }
  }

  @Override
  protected void flushCacheInternal() {
    super.flushCacheInternal();
    mMainDiskCache.flushCache();
    if (mSecondDiskCache != null) {
      mSecondDiskCache.flushCache();
    }
  }

  @Override
  protected void closeCacheInternal() {
    super.closeCacheInternal();
    mMainDiskCache.closeCache();
    if (mSecondDiskCache != null) {
      mSecondDiskCache.closeCache();
    }
  }

  private void checkConnection(Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      Log.e(TAG, "checkConnection - no connection found");
    }
  }

  @Override
  protected InputStreamAndFrom processBitmap(ImageRequestInfo request, int width, int height)
      throws ImageLoadingException {
    InputStreamAndFrom inputStreamAndFrom;
    // Bypasses disk caching and keeps the whole image in memory.
    if (request.mIgnoreDiskCache) {
      // 不使用磁盘缓存
      inputStreamAndFrom = processBitmapWithoutDiskCache(request.mUrl, request.mMd5,
          request.mConnectionTimeoutMs, request.mReadTimeoutMs
      );
    } else {
      DiskCache diskCache;
      // The second cache is used only when the request asks for it and it was configured;
      // otherwise the main one is used.
      if (request.mUseSecondDiskCache && mSecondDiskCache != null) {
        diskCache = mSecondDiskCache;
      } else {
        diskCache = mMainDiskCache;
      }
      try {
        // The cache handles hits, misses and downloads; an ImageLoadingException from it goes to
        // the caller unchanged.
        inputStreamAndFrom = diskCache
            .processBitmap(request.mUrl, request.mMd5, mDownloader, request.mHttpDownloadListener,
                request.mConnectionTimeoutMs, request.mReadTimeoutMs
            );
      } catch (DiskCacheInitFailedException e) {
        // 磁盘缓存初始化失败，不使用磁盘缓存
        inputStreamAndFrom = processBitmapWithoutDiskCache(request.mUrl, request.mMd5,
            request.mConnectionTimeoutMs, request.mReadTimeoutMs
        );
      }
    }
    return inputStreamAndFrom;
  }

  /**
   * 下载bitmap，不使用磁盘缓存
   *
   * @return 返回图片数据
   */
  private InputStreamAndFrom processBitmapWithoutDiskCache(String urlString, String md5,
                                                           int connTimeout,
                                                           int readTimeout)
      throws ImageLoadingException {
    InputStreamAndFrom inputStreamAndFrom = new InputStreamAndFrom();
    HttpURLConnection urlConnection = null;
    InputStream in = null;
    disableConnectionReuseIfNecessary();
    // When the check fails, the request ends at once with NetNotConn and no connection is opened.
    if (NetworkUtil.checkWifiAndGPRS(mAppContext)) {
      try {
        urlConnection = openConnection(urlString, connTimeout, readTimeout);
        in = urlConnection.getInputStream();
        // Reads the whole body into memory so the md5 can be checked before any data is returned.
        byte[] bytes = IOUtils.inputStream2Bytes(in);
        if (!TextUtils.isEmpty(md5)) {
          String bytesMd5 = MD5Util.encode(bytes);
          // An exact string comparison, so the expected value must be in the same format that
          // MD5Util.encode produces.
          if (!md5.equals(bytesMd5)) {
            throw new ImageLoadingException(ErrorType.HttpMd5Error);
          }
        }
        inputStreamAndFrom.mInputStream = new ByteArrayInputStream2(bytes);
        inputStreamAndFrom.mImgSource = ImgSource.Http;
      } catch (ImageLoadingException e) {
        // Rethrown unchanged so the md5 error is not remapped by the general handler below.
        throw e;
      } catch (Throwable e) {
        Log.e(TAG, "Error in downloadBitmap - " + e);
        // Any other failure, including runtime errors, becomes an ImageLoadingException whose type
        // comes from mapHttpExceptionToReason.
        throw new ImageLoadingException(mapHttpExceptionToReason(e));
      } finally {
        // Runs on success and on failure. The bytes are already copied, so the returned stream
        // does not depend on the connection.
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
        if (null != in) {
          try {
            in.close();
          } catch (IOException ignored) {
          }
        }
      }
    } else {
      throw new ImageLoadingException(ErrorType.NetNotConn);
    }
    return inputStreamAndFrom;
  }

  @NonNull
  private HttpURLConnection openConnection(String urlString, int connTimeout, int readTimeout)
      throws IOException {
    URL url = new URL(urlString);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection
        .setConnectTimeout(connTimeout <= 0 ? mConnTimeout : connTimeout);
    urlConnection.setReadTimeout(readTimeout <= 0 ? mReadTimeout : readTimeout);
    return urlConnection;
  }

  public static void disableConnectionReuseIfNecessary() {
    // Keep-alive is turned off only on releases older than Froyo, and the property applies to the
    // whole process.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  class Downloader {
    /**
     * Each thread gets its own buffer, created on first use, so concurrent downloads never write
     * into the same array.
     */
    ThreadLocal<byte[]> mBuffer = new ThreadLocal<byte[]>() {
      @Override
      protected byte[] initialValue() {
        return new byte[Constants.IO_BUFFER_SIZE_IN_BYTE];
      }
    };

    /**
     * Download a bitmap from a URL and write the content to an output stream.
     *
     * @param urlString - The URL to fetch
     */
    void downloadUrlToStream(String urlString, OutputStream outputStream,
                             HttpDownloadListener downloadListener, int connTimeout,
                             int readTimeout) throws ImageLoadingException {
      HttpURLConnection urlConnection = null;
      BufferedOutputStream out = null;
      BufferedInputStream in = null;
      disableConnectionReuseIfNecessary();
      // Checked before anything is opened. DiskLruCacheWrapper's catch then aborts the editor it
      // created.
      if (!NetworkUtil.checkWifiAndGPRS(mAppContext)) {
        throw new ImageLoadingException(ErrorType.NetNotConn);
      }
      try {
        urlConnection = openConnection(urlString, connTimeout, readTimeout);
        in = new BufferedInputStream(urlConnection.getInputStream(),
            Constants.IO_BUFFER_SIZE_IN_BYTE
        );
        out = new BufferedOutputStream(outputStream, Constants.IO_BUFFER_SIZE_IN_BYTE);
        // This is -1 when the server sends no length; the value is passed to the listener as it
        // is.
        int contentLength = urlConnection.getContentLength();
        postOnStart(downloadListener);
        int length = 0;
        int readed = 0;

        // Copies through the thread's buffer and posts progress after each chunk. A 20000-byte
        // body read in 8192-byte chunks could report 8192, 16384 and then 20000.
        while ((length = in.read(mBuffer.get())) != -1) {
          out.write(mBuffer.get(), 0, length);
          readed += length;
          // 通知进度
          postOnProgressChanged(downloadListener, contentLength, readed);
        }
      } catch (Throwable e) {
        Log.e(TAG, "Error in downloadBitmap - " + e);
        // Every failure is wrapped, so the caller's abort path runs for network and write errors
        // alike.
        throw new ImageLoadingException(mapHttpExceptionToReason(e));
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
        try {
          if (out != null) {
            // Closing out flushes buffered bytes into the editor's stream and closes that stream
            // before the caller commits.
            out.close();
          }
          if (in != null) {
            in.close();
          }
        } catch (final IOException ignored) {
        }
      }
    }

    private void postOnProgressChanged(final HttpDownloadListener downloadListener,
                                       final int contentLength, final int readed) {
      if (downloadListener != null) {
        // Posted to the main looper so listeners run on the UI thread; each post captures that
        // chunk's values.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // Arguments go as bytes read, then total, matching the listener's parameter order.
            downloadListener.onProgressChanged(readed, contentLength);
          }
        });
      }
    }

    private void postOnStart(final HttpDownloadListener downloadListener) {
      if (downloadListener != null) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            downloadListener.onStart();
          }
        });
      }
    }
  }

  @NonNull
  private ErrorType mapHttpExceptionToReason(@NonNull Throwable throwable) {
    // HttpURLConnection throws FileNotFoundException for error statuses such as 404. Either kind
    // of timeout maps to HttpTimeout, and anything else maps to HttpIoError.
    if (throwable instanceof FileNotFoundException) {
      return ErrorType.HttpFileNotFound;
    } else if (throwable instanceof SocketTimeoutException
        || throwable instanceof ConnectTimeoutException) {
      return ErrorType.HttpTimeout;
    }
    return ErrorType.HttpIoError;
  }
}
