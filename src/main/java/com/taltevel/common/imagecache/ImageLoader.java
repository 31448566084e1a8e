/*
 * Static entry point of the image cache. init validates an ImageLoaderInitConfig, hands it to
 * ImageFetcher.newInstance, and then copies the config's global debug mode and bitmap config into
 * static fields. load starts a fluent ImageRequestCreator, while the cancel, pause and cache calls
 * delegate to ImageFetcher.getInstance(). The class also owns the process-wide bitmap and byte
 * array pools. It keeps a per-View map of requests parked until their View has a size: creators
 * fill it through pendingRequest, and cancel clears it before the fetcher's own work is cancelled.
 */
package com.taltevel.common.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.taltevel.common.imagecache.pool.BitmapPool;
import com.taltevel.common.imagecache.pool.BitmapPoolAdapter;
import com.taltevel.common.imagecache.pool.ByteArrayPool;
import com.taltevel.common.imagecache.pool.LruBitmapPool;
import com.taltevel.common.imagecache.pool.LruByteArrayPool;
import com.taltevel.common.imagecache.target.AbsViewTarget;
import com.taltevel.common.imagecache.target.RecyclingImageView;
import com.taltevel.common.imagecache.target.ViewTarget;
import com.taltevel.common.util.FileUtil;
import com.taltevel.common.util.SdkVersionUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 请先通过{@linkplain ImageLoader#init(android.content.Context, ImageLoaderInitConfig)}
 * 方法完成初始化,使用{@link ImageLoader#load(String)}方法加载图片
 */
public class ImageLoader {

    /**
     * Global override read through getGlobalDebuggable. It stays FALSE, which leaves each
     * creator's own debug flag in charge, until init copies the config's value.
     */
    private static Debuggable sDebug = Debuggable.FALSE;

    /**
     * Global decode config, ARGB_8888 until init copies the config's value.
     */
    private static Bitmap.Config sBitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * 记录View与该View中对应的由它发起的，但是还未下载完成的最后一次/请求
     * 如果有下一次请求，会取消上一次的请求
     */
    static Map<View, PendingImageRequestCreator> sPendingRequests = new WeakHashMap<View, PendingImageRequestCreator>();

    /**
     * Three-way global debug switch; FALSE is the neutral setting that defers to each request.
     */
    public enum Debuggable {
        /**
         * 为所有的ImageRequestCreator开启除错日志
         */
        TRUE,
        /**
         * 保留每一个ImageRequestCreator自身的除错日志设置
         */
        FALSE,
        /**
         * 为所有的ImageRequestCreator关闭除错日志
         */
        IGNORE
    }

    //默认Bitmap池子的大小占最大可用内存的7.5%
    public static final float BITMAP_POOL_SIZE_PERCENT = 0.075f;

    /**
     * Assigned once in the static block below, chosen by platform version.
     */
    public static final BitmapPool sBitmapPool;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes for the shared byte array pool.
     */
    public static final int BYTEARRAY_POOL_SIZE = 8 * 1024 * 1024;
    //默认ByteArray池子的初始大小
    public static final ByteArrayPool sByteArrayPool = new LruByteArrayPool(BYTEARRAY_POOL_SIZE);

    static{
        // Size example for the LRU branch: a maxMemory of 268,435,456 bytes times 0.075 rounds to
        // about 20.1 million bytes.
        if(SdkVersionUtil.hasLollipop()){
            //Lollipop及以上使用Lru淘汰的Bitmap复用池
            sBitmapPool = new LruBitmapPool(Math.round(
                    (float) Runtime.getRuntime().maxMemory() * BITMAP_POOL_SIZE_PERCENT));
        }else{
            sBitmapPool = new BitmapPoolAdapter();
        }
    }

    /**
     * 初始化
     */
    public static void init(Context context, ImageLoaderInitConfig params) {
        // Validation runs first, so a bad config throws before the fetcher is created or the
        // global fields change.
        checkConfigValid(params);
        ImageFetcher.newInstance(context, params);
        sDebug = params.getGlobalDebuggable();
        sBitmapConfig = params.getGlobalBitmapConfig();
    }

    /**
     * 初始化
     * @param context 生命周期贯穿整个Application
     * @param mainDiskCachePath 必须传入
     */
    @Deprecated
    public static void init(Context context, String mainDiskCachePath) {
        // Wraps the path in a config with every other setting at its default, then runs the same
        // validation.
        ImageLoaderInitConfig config = new ImageLoaderInitConfig();
        config.setMainPath(mainDiskCachePath);
        init(context, config);
    }

    /**
     * Only mainPath is required, and a null or empty one throws. Negative sizes throw while zero
     * passes. A second path equal to the main path throws, but a null second path passes because
     * equals returns false.
     */
    private static void checkConfigValid(ImageLoaderInitConfig params) {
        if (TextUtils.isEmpty(params.getMainPath())) {
            throw new IllegalArgumentException("You must set mainPath at least");
        }
        if (params.getMainMaxSize()< 0 || params.getSecondMaxSize() < 0) {
            throw new IllegalArgumentException("maxsize must upper than zero");
        }
        if (params.getMainPath().equals(params.getSecondPath())) {
            throw new IllegalArgumentException("main path cannot equal second path");
        }
    }

    public static Debuggable getGlobalDebuggable() {
        return sDebug;
    }

    public static Bitmap.Config getGlobalBitmapConfig() {
        return sBitmapConfig;
    }

    public static ImageRequestCreator load(String imgUrl) {
        return new ImageRequestCreator(imgUrl);
    }

    public static void setPauseWork(boolean paused) {
        ImageFetcher.getInstance().setPauseWork(paused);
    }

    /**
     * The parked request is dropped first so it cannot start later; then in-flight work for the
     * view is cancelled.
     */
    public static void cancel(RecyclingImageView imageView) {
        cancelPendingRequest(imageView);
        ImageFetcher.getInstance().cancelWork(imageView);
    }

    public static void cancel(ViewTarget viewTarget) {
        cancelPendingRequest(viewTarget.getView());
        ImageFetcher.getInstance().cancelWork(viewTarget);
    }

    @Deprecated
    private static void clearCache() {
        ImageFetcher.getInstance().clearCache();
    }

    @Deprecated
    public static void clearQueue() {
        ImageFetcher.getInstance().clearQueue();
    }

    public static void flushCache() {
        ImageFetcher.getInstance().flushCache();
    }

    public static void closeCache() {
        ImageFetcher.getInstance().closeCache();
    }

    /**
     * True when the file that CacheKeyFactory maps this URL to already exists; the flag is passed
     * straight to that mapping.
     */
    public static boolean existInDisk(String url, boolean isMainDiskCache) {
        return FileUtil.isFileExist(
                CacheKeyFactory.mapUrlToFilePath(url, isMainDiskCache));
    }

    public static String mapUrlToFilePath(String url, boolean isMainDiskCache) {
        return CacheKeyFactory.mapUrlToFilePath(url, isMainDiskCache);
    }

    /**
     * Keeps at most one parked request per View. An existing entry is cancelled before the new one
     * replaces it, so a superseded request never runs.
     */
    static void pendingRequest(ImageRequestCreator creator, AbsViewTarget viewTarget,
                               LoadResultCallback resultCallback) {
        if (sPendingRequests.containsKey(viewTarget.getView())) {
            cancelPendingRequest(viewTarget.getView());
        }
        sPendingRequests.put(viewTarget.getView(),
                new PendingImageRequestCreator(creator, viewTarget, resultCallback));
    }

    /**
     * Removes and cancels the parked request for the View; returns false when nothing was parked
     * for it.
     */
    static boolean cancelPendingRequest(View targetView) {
        PendingImageRequestCreator request = sPendingRequests.remove(targetView);
        if (request != null) {
            request.cancel();
            return true;
        } else {
            return false;
        }
    }
}
