/*
 * Builds folder paths under a NovelLight directory on primary external storage and creates them
 * when missing. getCacheRootDir makes the root, and getCustomPath appends a relative subpath and
 * creates it. Each named getter passes one of the private constants, so every path it returns ends
 * with a slash. getExternalStoragePath stands apart: it only reports a storage root, with
 * fallbacks, and creates nothing.
 */
package com.evrovan.lightreader.utils;

import android.os.Environment;

import com.taltevel.common.util.IOUtils;
import com.taltevel.common.util.LoggerInternal;

import java.io.File;

/**
 * 获取各自所需的文件目录
 *
 */
public class AppFileUtils {

    public static final String CACHE_ROOT_DIR = "NovelLight";

    // GPRS统计日志路径
    public static final String GPRS_LOG = "gprslog/";

    private static final String CRASH_LOG = "crashlog/";
    private static final String DOWNLOAD_PATH = "download/";
    private static final String CARD_REQUEST_LOG = "cardlogs/";
    private static final String IMAGELOADER_CACHE_PATH = "imgCache/";
    private static final String RESOURCE_PAGE_PATH = "resource/";
    private static final String DOWNLOAD_PATH_IMAGE = "download/images/";
    @Deprecated
    private static final String REMOTE_IMAGEVIEW_CACHE_PATH = "rtimgCache/";

    private static final String METHOD_TRACE = "traces/";

    public static String getCacheRootDir() {
        // The availability check only logs. The path is built and its creation is attempted either
        // way.
        if (!IOUtils.isSDcardAvailable()) {
            LoggerInternal.d("SD Card is unaviliable");
        }

        // For example, a storage root of /storage/emulated/0 gives
        // /storage/emulated/0/NovelLight/.
        String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + CACHE_ROOT_DIR + "/";

        File file = new File(rootpath);
        if (!file.exists()) {
            file.mkdirs(); // 创建目录
        }

        return rootpath;
    }

    /**
     * rootpath is relative to the cache root and ends with '/' like the constants. For example,
     * download/images/ yields <root>/NovelLight/download/images/, and mkdirs creates both missing
     * levels.
     */
    public static String getCustomPath(String rootpath) {
        String rootDir = getCacheRootDir();
        String path = rootDir + rootpath;

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs(); // 创建目录
        }

        return path;
    }

    @Deprecated
    public static String getRemoteImageViewCachePath() {
        return getCustomPath(REMOTE_IMAGEVIEW_CACHE_PATH);
    }

    public static String getImageLoaderCachePath() {
        return getCustomPath(IMAGELOADER_CACHE_PATH);
    }

    public static String getResourceCachePath() {
        return getCustomPath(RESOURCE_PAGE_PATH);
    }

    public static String getCardRequestPath() {
        return getCustomPath(CARD_REQUEST_LOG);
    }

    public static String getDownloadPath() {
        return getCustomPath(DOWNLOAD_PATH);
    }

    public static String getDownloadPathForImage() {
        return getCustomPath(DOWNLOAD_PATH_IMAGE);
    }

    public static String getCrashLogPath() {
        return getCustomPath(CRASH_LOG);
    }

    public static String getGprsLogPath() {
        return getCustomPath(GPRS_LOG);
    }

    public static String getMethodTracePath() {
        return getCustomPath(METHOD_TRACE);
    }

    /**
     * Returns "/" unless storage is mounted. When the platform reports /mnt/flash, it tries
     * /mnt/sdcard, then /sdcard, and falls back to "/" if neither exists. Unlike the cache
     * getters, the result has no trailing slash.
     */
    public static String getExternalStoragePath() {
        String retDir = "/";
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // we can read the External Storage...
            // get the path for the primary external storage card
            retDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (null == retDir) {
                retDir = "/";
            } else if ("/mnt/flash".equalsIgnoreCase(retDir)) {
                retDir = "/mnt/sdcard";
                File file = new File(retDir);
                if (!file.exists()) {
                    retDir = "/sdcard";
                    file = new File(retDir);
                    if (!file.exists()) {
                        retDir = "/";
                    }
                }
            }
        }

        return retDir;
    }
}
