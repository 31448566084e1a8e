/*
 * Application entry point that stores itself as a static singleton in onCreate and then sets up,
 * in order, the image loader, the novel translator, push, BQ analytics and a list that tracks
 * activities. The instance must be set before init(), because NovelLightPreference, which the push
 * and analytics callbacks use, opens its SharedPreferences through getInstance(). Activities add
 * and remove themselves through the list methods; the first entry is treated as the root, and
 * UmengPush uses the size and root to decide whether to reopen MainActivity. The analytics setup
 * adds a header of device and app fields to each log, and counts an app start only after a gap of
 * more than one minute.
 */
package com.evrovan.lightreader.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.evrovan.bqdatacollect.BQAnalysisConfig;
import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.lightreader.utils.AppFileUtils;
import com.evrovan.lightreader.utils.AppUtils;
import com.evrovan.translator.core.DefaultLocalStorage;
import com.evrovan.translator.core.NovelTranslator;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageLoaderInitConfig;
import com.taltevel.common.util.AppUtil;
import com.taltevel.common.util.ListUtils;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.SdkVersionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NovelLightApplication extends Application  {
    /**
     * Null until onCreate runs; static helpers that call getInstance() earlier get null.
     */
    private static NovelLightApplication instance;


    public static NovelLightApplication getInstance() {
        return instance;
    }

    /**
     * Value is in kilobytes; initBQ multiplies it by 1024, so 2 * 1024 * 1024 = 2,097,152 bytes
     * per log file.
     */
    private static int MAX_LOG_FILE_SIZE_RELEASE = 1024 * 2;// 日志单个最大文件容量：2M
    private static int MAX_LOG_FILE_SIZE_DEBUG = 10;        // 日志单个最大文件容量：10kb

    private static final String NOVEL_TRANSLATOR_APP_KEY = "YOUR_TRANSLATOR_APP_KEY";
    private static final String BQ_APP_KEY_RELEASE = "YOUR_BQ_APP_KEY";
    private static final String BQ_APP_KEY_DEBUG = "demo";


    /**
     * Kept in insertion order so index 0 is the earliest still-registered activity; it is null
     * until the end of init(), and the null checks ignore calls made before then.
     */
    private List<Activity> mActivityList;

    public void onCreate() {
        super.onCreate();
        // Must come before init(), since the preference singleton reached during init reads this
        // field.
        instance = this;
        init();
    }

    public void addActivityToList(Activity activity) {
        if (mActivityList != null && activity != null) {
            mActivityList.add(activity);
        }
    }

    public void removeActivityFromList(Activity activity) {
        if (mActivityList != null && activity != null) {
            mActivityList.remove(activity);
        }
    }

    public int getActivityListSize() {
        return mActivityList != null ? mActivityList.size() : 0;
    }

    public Activity getRootActivity() {
        // Returns the first tracked activity, or null when the list is null or empty.
        return ListUtils.isNotEmpty(mActivityList) ? mActivityList.get(0) : null;
    }

    /**
     * 应用程序的初始化
     */
    private void init() {
        initImageLoader();
        initNovelTranslator();
        initPush();
        initBQ();
        // Created last, so activities added during the init calls above are dropped by the null
        // check.
        mActivityList = new LinkedList<Activity>();
    }

    /**
     * Registers analytics with the release key and a 2 MB file limit, turns debug mode off, and
     * installs two callbacks: one that supplies header fields and one that counts app starts.
     */
    private void initBQ() {
        //设置BQ产品(分析和推送)
        BQAnalysisConfig.init(this, BQ_APP_KEY_RELEASE);
        //设置分析log文件的最大容量
        BQAnalysisConfig.setMaxFileLength(MAX_LOG_FILE_SIZE_RELEASE * 1024);
        //设置 Debug 模式
        BQAnalysisConfig.setDebugMode(false);
        //设置 Param 接口
        BQAnalysisConfig.setParamInter(new BQAnalysisConfig.ParamInter() {
            @Override
            public Map<String, String> getHeader() {
                // Built fresh on each call, so the network type and gender reflect the state at
                // the time of logging.
                Map<String, String> params = new HashMap<>();
                NovelLightPreference preference = NovelLightPreference.getInstance();

                params.put("versioncode", String.valueOf(AppUtil.getVersionCode(NovelLightApplication.this)));
                params.put("model", AppUtils.getModel());
                params.put("brand", AppUtils.getBrand());
                params.put("sdkversion", AppUtils.getSDKVersion());
                String networkType = NetworkUtil.getNetType(NovelLightApplication.this);
                // An empty or null network type is sent as "exception" so the header never carries
                // an empty value.
                if (TextUtils.isEmpty(networkType)) {
                    networkType = "exception";
                }
                params.put("networktype", networkType);
                params.put("orgeid", AppUtils.getOriginChannelId());
                params.put("eid", AppUtils.getChannelId(NovelLightApplication.this));
                // Falls back to SexSelectActivity.SEX_BOY when the user has not chosen yet.
                params.put("gender", Integer.toString(preference.getInt(NovelLightPreference.SEX_RESULT, SexSelectActivity.SEX_BOY)));
                params.put("uuid", AppUtils.getUuid());//设备uuid
                //设备标记(IMSI/IMEI、CPU、ICCID、Mac）
                params.put("imsi", AppUtils.getIMSI());
                params.put("imei", AppUtils.getDeviceId());
                params.put("cpu", AppUtils.getCpuSerial());
                params.put("iccid", AppUtils.getICCID());
                params.put("mac", AppUtils.getMac());
                return params;
            }
        });
        //设置启动次数的回调接口
        BQAnalysisConfig.setStartAppCountInter(new BQAnalysisConfig.SendStartAppCountInter() {
            @Override
            public void startActivity() {
                // Counts a start only when the gap since the last stored start or close time
                // exceeds 60,000 ms: a close at 10:00:00 and reopen at 10:00:30 sends nothing,
                // while a reopen at 10:01:30 sends START_COUNT. The stored default of 0 makes the
                // very first start count.
                NovelLightPreference preference = NovelLightPreference.getInstance();
                //获取当前系统时间
                long currTime = System.currentTimeMillis();
                //获取上次关闭activity时候的时间
                long lastCloseTime = preference.getLong(NovelLightPreference.LAST_START_TIME, 0);
                //判断此次打开activity是否大于上次关闭activity的时间一分钟
                if (currTime - lastCloseTime > 60 * 1000) {
                    // The timestamp is written on each start, counted or not, so moves between
                    // activities within a minute never add a start.
                    BQLogAgent.onEvent(BQConstant.Other.START_COUNT);
                }
                //更新上次关闭activity时候的时间
                preference.putLong(NovelLightPreference.LAST_START_TIME, currTime);
            }

            @Override
            public void closeActivity() {
                // Storing the close time makes the one-minute gap run from when the user left, not
                // from when the app was opened.
                NovelLightPreference preference = NovelLightPreference.getInstance();
                long currTime = System.currentTimeMillis();
                preference.putLong(NovelLightPreference.LAST_START_TIME, currTime);
            }
        });
    }


    /**
     * 初始化小说翻译（阅读模式）
     */
    private void initNovelTranslator() {
        try {
            // One cached pool with threads named "NovelTrans-Thread" is passed for both executor
            // arguments of init.
            ExecutorService executorService = Executors.newCachedThreadPool(
                    new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            thread.setName("NovelTrans-Thread");
                            return thread;
                        }
                    });

            NovelTranslator.getInstance().init(executorService, executorService,
                    new DefaultLocalStorage(this), true, true, NOVEL_TRANSLATOR_APP_KEY);

        } catch (Throwable e) {
            // Any error, including a Throwable from library loading, is printed and swallowed, so
            // the app still starts without the translator.
            e.printStackTrace();
        }
    }


    /**
     * 初始化 ImageLoader.
     */
    private void initImageLoader() {
        ImageLoaderInitConfig config = new ImageLoaderInitConfig();
        // Before Honeycomb, the memory cache gets 12.5% and bitmaps use ARGB_4444 to reduce memory
        // use.
        if (!SdkVersionUtil.hasHoneycomb()) {
            // down modify MemLruCacheSize
            config.setMemLruCacheSizePercent(0.125f);
            config.setGlobalBitmapConfig(Bitmap.Config.ARGB_4444);
        }

        config.setMainPath(getDiskCacheDir(this));
        // Disk cache cap of 100 * 1024 * 1024 = 104,857,600 bytes.
        config.setMainMaxSize(100 * 1024 * 1024);

        ImageLoader.init(this, config);
    }

    private void initPush() {
        UmengPush.init(this);
    }

    /**
     * Check external storage first. 先检查外部存储(sd card),如果没有,则检查内部存储,使用应用的cache路径
     *
     * @return 缓存路径.
     */
    private static String getDiskCacheDir(Context context) {
        String cachePath;
        // Uses the AppFileUtils path when external storage is mounted or is built in; only
        // removable, unmounted storage falls back to the app's internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !isExternalStorageRemovable()) {
            return AppFileUtils.getImageLoaderCachePath();
        } else {
            cachePath = getCacheDir(context);
        }
        return cachePath;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isExternalStorageRemovable() {
        // Before Gingerbread the API is absent, so storage is assumed removable.
        if (SdkVersionUtil.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    private static String getCacheDir(Context context) {
        File dir = context.getCacheDir();
        if (dir != null) {
            return dir.getPath();
        }

        // Fallback built from the package name when getCacheDir() returns null.
        return "/data/data/" + context.getPackageName() + "/cache";
    }
}
