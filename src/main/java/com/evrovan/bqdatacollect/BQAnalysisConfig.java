/*
 * Keeps the static settings the collector reads: the app key, the Application, the debug flag, a
 * size limit, header pieces and two callback hooks. init must run first, because
 * getApplicationContext throws until the Application is stored, and the per-type stream ids are
 * derived from the key. getUigsUrl returns a debug endpoint or fills the release template with the
 * stream id for the type and the version. getParamsString turns the ParamInter map into query
 * pairs. startCrontabService schedules a daily broadcast to CrontabReceiver that asks for a log
 * upload.
 */
package com.evrovan.bqdatacollect;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class BQAnalysisConfig {

    private static String mAppKey; // AppID
    private static Application mApplication;
    private static final String SEPARPTOR = ";";  // 字段分割符号
    /**
     * Limit in bytes, 500 * 1024 = 512000 by default; it is only stored and returned here, so
     * callers decide how it is applied.
     */
    private static int MAX_FILE_LENGTH = 500 * 1024;
    private static String CUSTOM_HEADER = "";
    /**
     * Defaults to true, so getUigsUrl returns the debug endpoints until setDebugMode(false) is
     * called.
     */
    private static boolean DEBUG = true;
    /**
     * Indexed by type (0 base, 1 event, 2 custom) and built by initUigs; it stays null until init,
     * so release-mode getUigsUrl needs init to have run.
     */
    private static String[] UIGS_IDS; // 各个湖的Id
    /**
     * Uses the same indices as UIGS_IDS: types 0 and 1 share one debug endpoint, and type 2 uses
     * the crash endpoint.
     */
    private static String[] DEBUG_URL = new String[] { // 三种测试数据的测试的URL地址
            APIConsts.HOST_UIGS_DEBUG,APIConsts.HOST_UIGS_DEBUG,APIConsts.HOST_UIGS_CRASH_DEBUG};
    private static final String VERSION = "v2";
    
    private static ParamInter paramInter;
    private static SendStartAppCountInter startAppCountInter;
    
    public interface ParamInter {
        Map<String, String> getHeader();
    }
    
    public interface SendStartAppCountInter {
        void startActivity();
        void closeActivity();
    }
    
    /**
     * Installs DefaultParam only when no ParamInter is set yet, so a setParamInter call made
     * before init keeps the caller's implementation.
     */
    public static void init(Application app, String appKey) {
        mApplication = app;
        mAppKey = appKey;
        UIGS_IDS = initUigs(mAppKey);
        if(paramInter == null){
            paramInter = new DefaultParam();
        }
    }
    
    /**
     * For key "abc" this yields {"abc_base", "abc_event", "abc_custom"}, in the index order that
     * getUigsUrl relies on.
     */
    private static String[] initUigs(String appKey){
        String apiBase =  appKey + "_base";
        String apiEvent =  appKey + "_event";
        String apiCustom =  appKey + "_custom";
        return new String[]{apiBase, apiEvent, apiCustom};
    }
    
    public static void startUsingCrashHandler(){
        BQCrashHandler.getInstance().init(getApplicationContext());
    }

    public static void setMaxFileLength(int maxLength) {
        MAX_FILE_LENGTH = maxLength;
    }
    
    public static void setDebugMode(boolean isDebug){
        DEBUG = isDebug;
    }

    static int getMaxFileLength() {
        return MAX_FILE_LENGTH;
    }

    static boolean appKeyNone() {
        return TextUtils.isEmpty(mAppKey);
    }

    static String getCustomHeader() {
        return CUSTOM_HEADER;
    }

    public static void setCustomHeader(String customHeader) {
        CUSTOM_HEADER = customHeader;
    }

    /**
     * Throws rather than returning null when init has not stored an Application.
     */
    static Context getApplicationContext() {
        if (mApplication != null) {
            return mApplication.getApplicationContext();
        } else {
            throw new IllegalArgumentException("please init BQAnlysisConfig.init() 先");
        }
    }

    static boolean isDebugMode() {
        return DEBUG;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Builds one line: "applog.info:", then the version, app key, device, board, brand and
     * display, each followed by ";", and ends with CRLF. For example: "applog.info:v2;abc;…;\r\n".
     */
    static String getDefaultHeader() {
        StringBuilder header = new StringBuilder();
        header.append("applog.info:");
        header.append(VERSION).append(SEPARPTOR);
        header.append(mAppKey).append(SEPARPTOR);

        header.append(Build.DEVICE).append(SEPARPTOR); // 手机型号
        header.append(Build.BOARD).append(SEPARPTOR); // 主板
        header.append(Build.BRAND).append(SEPARPTOR); // 品牌
        header.append(Build.DISPLAY).append(SEPARPTOR); // OS_version

        header.append("\r\n");

        return header.toString();
    }

    /**
     * type must be 0, 1 or 2 because it indexes both arrays; any other value throws
     * ArrayIndexOutOfBoundsException. In release mode, type 1 with key "abc" fills the template
     * with "abc_event" and "v2".
     */
    static String getUigsUrl(int type) {
        if (isDebugMode()) { // 测试环境
            return DEBUG_URL[type];
        } else {
            return String.format(APIConsts.HOST_UIGS_TEMPLATE, UIGS_IDS[type], VERSION);
        }
    }
    
    public static ParamInter getParamInter() {
        return paramInter;
    }

    public static void setParamInter(ParamInter paramInter) {
        BQAnalysisConfig.paramInter = paramInter;
    }

    public static SendStartAppCountInter getStartAppCountInter() {
        return startAppCountInter;
    }

    public static void setStartAppCountInter(SendStartAppCountInter startAppCountInter) {
        BQAnalysisConfig.startAppCountInter = startAppCountInter;
    }

    /**
     * Sets a repeating RTC_WAKEUP alarm with a daily interval, first due today at 23:mm:ss, that
     * broadcasts ACTION_UPLOAD_LOGS to CrontabReceiver. If that time has already passed today, the
     * start time lies in the past.
     */
    public static void startCrontabService() {
        // 1. 设置时间 23 -- 以内的随机
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);

        Random min = new Random();
        // nextInt(59) returns 0 to 58, so the minute and the second each fall in that range.
        int randomMin = min.nextInt(59);
        cal.set(Calendar.MINUTE, randomMin);

        Random second =new Random();
        int randomSecond = second.nextInt(59);
        cal.set(Calendar.SECOND, randomSecond);

        // 2. 通过广播每天定时触发上传
        Intent intent = new Intent(getApplicationContext(), CrontabReceiver.class);
        intent.setAction(CrontabReceiver.ACTION_UPLOAD_LOGS);

        BQUtils.loge("bqlog", cal.getTime().toString());
        // The same receiver, action and request code yield a matching PendingIntent, so calling
        // this again replaces the earlier alarm instead of adding a second one.
        PendingIntent pintent = PendingIntent.getBroadcast(getApplicationContext(), CrontabReceiver.REQUEST_CODE_UPLOAD_LOG, intent, 0);
        // Reads mApplication directly; the getApplicationContext calls above have already thrown
        // if it is null.
        AlarmManager alarm = (AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pintent);
    }

    // 获取参数
    static String getParamsString() {
        // Joins the ParamInter map into key=value pairs. Each pair is preceded by "&" unless the
        // builder already ends with "&", so {a=1, b=2} gives "&a=1&b=2" in the map's iteration
        // order. If BQUtils.urlEncode throws UnsupportedEncodingException, the fallback loop
        // appends the pairs unencoded to the same builder.
        StringBuilder urlStr = new StringBuilder();
        try {
            for (String key : paramInter.getHeader().keySet()) {
                BQUtils.loge("bqlog", key + ":" + paramInter.getHeader().get(key));
                if(!urlStr.toString().endsWith("&")){
                    urlStr.append("&").append(key).append("=").append(BQUtils.urlEncode(paramInter.getHeader().get(key)));
                }else{
                    urlStr.append(key).append("=").append(BQUtils.urlEncode(paramInter.getHeader().get(key)));
                }
            }
        } catch (UnsupportedEncodingException e) {
            for (String key : paramInter.getHeader().keySet()) {
                if(!urlStr.toString().endsWith("&")){
                    urlStr.append("&").append(key).append("=").append(paramInter.getHeader().get(key));
                }else{
                    urlStr.append(key).append("=").append(paramInter.getHeader().get(key));
                }
            }
        }

        return urlStr.toString();
    }
}
