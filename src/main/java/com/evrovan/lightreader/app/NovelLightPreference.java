/*
 * Lazily created singleton over one private SharedPreferences file, with typed get and put
 * helpers. getInstance() is synchronized and also reopens the store if the static reference is
 * null, and opening it goes through NovelLightApplication.getInstance(), so it only works once the
 * Application's onCreate has set that instance. Every put opens its own editor and calls apply(),
 * which updates memory at once and writes to disk in the background.
 */
package com.evrovan.lightreader.app;

import android.app.Activity;
import android.content.SharedPreferences;

public class NovelLightPreference {
    public static final String SHARED_PREFERENCE_NAME = "NovelLightReader";

    // ------------------常量------------------
    public static final String IS_AUTO_TRANS = "is_auto_trans";     // 是否自动翻译
    public static final String IS_SUGGEST_NOVEL = "is_suggest_novel"; //是否展示 加入书架提示

    public static final String TRANS_SHOW = "trans_show";   // 是否展示阅读模式功能
    public static final String SEX_IS_SELECT = "sex_is_select"; //性別是否選擇過
    public static final String SEX_RESULT = "sex_result";   // 性別選擇的結果
    public static final String DEVICE_UUID = "device_uuid"; // 设备唯一标识
    public static final String ORIGIN_CHANNEL_ID = "origin_channel_id"; // 原始渠道号,记录一次后不再改变
    public static final String LAST_START_TIME = "last_start_time"; // 最后一次启动统计关闭的时间
    public static final String DEBUG_SERVER = "debug_server";
    public static final String DEBUG_SERVER_ADDR = "debug_server_addr";

    // 更新检查标识
    public static final String CHAPTER_UPDATE_TIME = "chapter_update_time";     // 检测章节更新时间
    public static final String HOTWORDS_UPDATE_TIME = "hotwords_update_time";   // 检测热词更新时间

    public static final String UMENT_PUSH_DEVICE_TOKEN = "uemng_push_device_token";//平台推送device token

    // 设备标记
    public static final String DEVICE_IMSI = "device_imsi";
    public static final String DEVICE_IMEI = "device_imei";
    public static final String DEVICE_CPU = "device_cpu";
    public static final String DEVICE_ICCID = "device_iccid";
    public static final String DEVICE_MAC = "device_mac";

    /**
     * Both fields are static; mPreference is shared by all callers of the single instance.
     */
    private static NovelLightPreference instance = null;
    private static SharedPreferences mPreference = null;

    /**
     * Private so getInstance() is the only way in.
     */
    private NovelLightPreference() {
        mPreference = getSharedPreferences();
    }

    /**
     * 获取实例
     */
    public static synchronized NovelLightPreference getInstance() {
        if (instance == null) {
            instance = new NovelLightPreference();
        }
        // Covers the case where the instance exists but the store reference is null, and opens it
        // again.
        if (mPreference == null) {
            mPreference = getSharedPreferences();
        }
        return instance;
    }

    private static SharedPreferences getSharedPreferences() {
        return NovelLightApplication.getInstance().getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Returns a new editor; changes made through it are not saved until the caller calls apply or
     * commit.
     */
    public SharedPreferences.Editor getEditor() {
        return mPreference.edit();
    }

    /**
     * Each put makes a separate apply, so several related values are not written together; use
     * getEditor() to batch them.
     */
    public void putString(String key, String value) {
        mPreference.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreference.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        mPreference.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPreference.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreference.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreference.getBoolean(key, defValue);
    }

    public void putLong(String key, long value) {
        mPreference.edit().putLong(key, value).apply();
    }

    /**
     * Returns a boxed Long built from the primitive, so callers that unbox it never get null.
     */
    public Long getLong(String key, long defValue) {
        return mPreference.getLong(key, defValue);
    }

    public void putFloat(String key, float value) {
        mPreference.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return mPreference.getFloat(key, defValue);
    }

    /**
     * True even when the stored value is of a different type than the caller expects.
     */
    public boolean contain(String key) {
        return mPreference.contains(key);
    }

    /**
     * Removes every key in this file, including the device UUID, origin channel and push token.
     */
    public void clear() {
        mPreference.edit().clear().apply();
    }
}
