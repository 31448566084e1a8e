/*
 * Mutable settings bag passed to ImageLoader.init. Setters store values without checks;
 * ImageLoader.checkConfigValid later requires a non-empty mainPath, non-negative sizes, and a
 * second path different from the main one.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

public class ImageLoaderInitConfig {

    private Bitmap.Config globalBitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Defaults to 0.2 and is not checked by checkConfigValid, so any float passes.
     */
    private float memLruCacheSizePercent = 0.2f;
    private String mainPath;                    //必要
    /**
     * Both cache limits default to 100 * 1024 * 1024 = 104,857,600 bytes. As an int, a limit
     * cannot exceed about 2 GiB.
     */
    private int mainMaxSize = 100 * 1024 * 1024;
    /**
     * Optional; when left null, the equality check in validation passes.
     */
    private String secondPath;
    private int secondMaxSize = 100 * 1024 * 1024;
    private ImageLoader.Debuggable globalDebuggable = ImageLoader.Debuggable.FALSE;

    /**
     * Defaults of 15,000 ms for connect and 20,000 ms for read. A request's own timeout values
     * start at -1 on the creator instead.
     */
    private int connectionTimeoutMs = 15 * 1000;
    private int readTimeoutMs = 20 * 1000;

    public Bitmap.Config getGlobalBitmapConfig() {
        return globalBitmapConfig;
    }

    public void setGlobalBitmapConfig(Bitmap.Config globalBitmapConfig) {
        this.globalBitmapConfig = globalBitmapConfig;
    }

    public float getMemLruCacheSizePercent() {
        return memLruCacheSizePercent;
    }

    public void setMemLruCacheSizePercent(float memLruCacheSizePercent) {
        this.memLruCacheSizePercent = memLruCacheSizePercent;
    }

    public String getMainPath() {
        return mainPath;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

    public int getMainMaxSize() {
        return mainMaxSize;
    }

    public void setMainMaxSize(int mainMaxSize) {
        this.mainMaxSize = mainMaxSize;
    }

    public String getSecondPath() {
        return secondPath;
    }

    public void setSecondPath(String secondPath) {
        this.secondPath = secondPath;
    }

    public int getSecondMaxSize() {
        return secondMaxSize;
    }

    public void setSecondMaxSize(int secondMaxSize) {
        this.secondMaxSize = secondMaxSize;
    }

    public ImageLoader.Debuggable getGlobalDebuggable() {
        return globalDebuggable;
    }

    public void setGlobalDebuggable(ImageLoader.Debuggable globalDebuggable) {
        this.globalDebuggable = globalDebuggable;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
    }

}
