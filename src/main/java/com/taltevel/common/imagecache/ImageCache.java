/*
 * Keeps decoded resources in a memory LRU sized in kilobytes, and opens disk-cache files that are
 * already committed for a url. The memory cache holds one count on each CountingResource it
 * stores: addBitmapToMemCache acquires before putting, and entryRemoved releases on every removal.
 * Removals include eviction, replacement under the same key, and the evictAll in clearCache and
 * close. setMemCacheSizePercent must run before getInstance, since LruCache rejects a maximum of
 * zero.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.util.LruCache;

import com.taltevel.common.imagecache.resource.CountingResource;
import com.taltevel.common.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 内存缓存: 按资源的字节数计算大小的 LRU, 放入时持有资源一次, 淘汰时释放. 磁盘一侧由
 * ImageFetcher 的 DiskCache (DiskLruCacheWrapper) 负责, 这里只读它已经存好的文件.
 */
public class ImageCache {

    /**
     * 内存缓存作为 CountingResource 持有者的标记
     */
    private static final int HOLDER_MEM_CACHE = 1;

    private final LruCache<String, CountingResource<?>> mMemoryCache;

    private ImageCache(ImageCacheParams cacheParams) {
        // 以 KB 计算大小
        mMemoryCache = new LruCache<String, CountingResource<?>>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, CountingResource<?> value) {
                // Bytes are rounded down to kilobytes to match memCacheSize, so 240000 bytes count
                // as 234. Anything under 1 KB, such as a zero-size stream resource, counts as 1,
                // so every entry still takes room.
                return Math.max(1, value.getSize() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CountingResource<?> oldValue,
                                        CountingResource<?> newValue) {
                oldValue.release(HOLDER_MEM_CACHE);
            }
        };
    }

    /**
     * 按参数建一个新的缓存
     */
    public static ImageCache getInstance(ImageCacheParams cacheParams) {
        return new ImageCache(cacheParams);
    }

    public void addBitmapToMemCache(String key, CountingResource<?> resource) {
        // Acquire comes first because the put may trim this very entry when it alone exceeds the
        // limit. entryRemoved then releases a count that exists rather than one not yet taken.
        resource.acquire(HOLDER_MEM_CACHE);
        mMemoryCache.put(key, resource);
    }

    /**
     * @return null 表示内存中没有
     */
    public CountingResource<?> getResourceFromMemCache(String key) {
        // Returns the shared instance without acquiring it, so a caller acquires it to keep it
        // past an eviction.
        return mMemoryCache.get(key);
    }

    /**
     * 主磁盘缓存里这个 url 已提交的文件 (DiskLruCache 提交时才把文件改名为最终名字)
     *
     * @return null 表示磁盘上没有
     */
    public InputStream getInputStreamFromDiskCache(String url) {
        File file = new File(CacheKeyFactory.mapUrlToFilePath(url, true));
        if (file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // 刚被淘汰
            }
        }
        // Null also when the file vanished between the isFile check and the open.
        return null;
    }

    /**
     * 磁盘缓存由 ImageFetcher 的 DiskCache 自己打开, 这里没有要做的
     */
    public void initDiskCache() {
    }

    public void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * 磁盘缓存由 ImageFetcher 的 DiskCache 自己写入, 这里没有要做的
     */
    public void flush() {
    }

    /**
     * 关闭后 ImageWorker 不再使用这个缓存, 释放其中所有资源
     */
    public void close() {
        mMemoryCache.evictAll();
    }

    /**
     * 绝对路径原样使用, 否则为应用缓存目录下的子目录
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File file = new File(uniqueName);
        return file.isAbsolute() ? file : new File(context.getCacheDir(), uniqueName);
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * url 的 md5, 作为 DiskLruCache 的 key (只能是小写字母数字)
     */
    public static String hashKeyForDisk(String key) {
        return MD5Util.md5(key);
    }

    public static class ImageCacheParams {
        /**
         * 内存缓存大小, 单位 KB
         */
        int memCacheSize;

        /**
         * 内存缓存占最大可用内存的比例, 须在 0.01 到 0.8 之间
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new ImageLoaderInitFailedException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            // For example, 0.25 of a 268435456-byte heap is 67108864 bytes, stored as 65536 KB;
            // the product is computed in float, then rounded.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
