/*
 * Builds memory-cache keys from a request's URL, then its fitted target size, then its
 * post-processor name. It also maps URLs to disk-cache file paths through ImageFetcher's main or
 * second disk cache. The UI-thread overload reuses one shared StringBuilder and empties it after
 * each key, so it must only be called from that thread; other threads pass their own builder.
 */
package com.taltevel.common.imagecache;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.taltevel.common.imagecache.target.Target;

/**
 * 加载网络图片时使用的工厂
 */
public class CacheKeyFactory {

  /**
   * 主线程缓存key
   */
  static final StringBuilder MAIN_THREAD_KEY_BUILDER = new StringBuilder();

  private CacheKeyFactory() {
  }

  /**
   * 生成内存缓存的cache key
   */
  @UiThread
  public static String createMemCacheKey(@Nullable Target target, ImageRequestInfo request) {
    String key = createMemCacheKey(target, request, MAIN_THREAD_KEY_BUILDER);
    // Reset so the next call starts from an empty builder; the returned String is already a
    // separate copy.
    MAIN_THREAD_KEY_BUILDER.setLength(0);
    return key;
  }

  public static String createMemCacheKey(@Nullable Target target, ImageRequestInfo request,
                                         StringBuilder keyBuilder) {
    // String.valueOf turns a null URL into the text "null" instead of failing.
    keyBuilder.append(String.valueOf(request.mUrl));
    if (request.mFit) {
      int width = ImageSizePolicy.getWidth(target, request);
      int height = ImageSizePolicy.getHeight(target, request);
      // Size is added only when both dimensions are positive. A URL "a" fitted to 200x100 gives
      // "a_200x100", then "_name" is appended if a post-processor exists.
      if (width > 0 && height > 0) {
        keyBuilder.append("_").append(width).append("x").append(height);
      }
    }
    if (request.mPostProcessor != null) {
      keyBuilder.append("_").append(request.mPostProcessor.getName());
    }
    return keyBuilder.toString();
  }

  /**
   * @return 不可以为空
   */
  static String mapUrlToFilePath(String url, boolean mainDiskCache) {
    DiskCache diskCache;
    if (mainDiskCache) {
      diskCache = ImageFetcher.getInstance().getMainDiskCache();
    } else {
      diskCache = ImageFetcher.getInstance().getSecondDiskCache();
    }
    // Gives an empty string when that cache is absent, keeping the non-null return.
    return diskCache != null ? diskCache.getFileName(url) : "";
  }
}
