/*
 * Collects app and device details and appends them as query pairs to a feedback URL. Most
 * identifier getters share one lookup chain: an in-memory static field, then a key in
 * NovelLightPreference, then the system source, whose result is written back to the preference.
 * combineFeedbackInfo calls all of them, so its first call may query telephony, read system files
 * and write preferences. The preference and application objects are captured once in the class
 * initializer and shared by every caller.
 */
package com.evrovan.lightreader.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.taltevel.common.util.AppUtil;
import com.taltevel.common.util.MD5Util;
import com.taltevel.common.util.NetworkUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * 关于app的一些工具方法
 *
 */
public class AppUtils {

    private static Application sApplication;
    private static NovelLightPreference sPreference;

    private static String channelId = null;
    private static String originChannelId;
    private static String imei;
    private static String uuid;
    private static String imsi;
    private static String cpu;
    private static String iccId;
    private static String mac;

    static {
        // Runs once when the class is first used. Whatever the application singleton returns at
        // that moment is kept for all later calls, so the class should first be touched after the
        // application instance is set.
        sPreference = NovelLightPreference.getInstance();
        sApplication = NovelLightApplication.getInstance();
    }

    /**
     * url is appended to directly, so it must already end with '?' or '&'. Only type, model and
     * brand are Uri-encoded; the channel ids, hardware ids and other values go in raw. Every pair
     * ends with '&' except the last one, brand.
     */
    public static StringBuilder combineFeedbackInfo(String url, String type) {
        NovelLightPreference preference = NovelLightPreference.getInstance();
        StringBuilder sbFeedback = new StringBuilder(url);
        sbFeedback.append("type=").append(Uri.encode(type)).append("&");
        sbFeedback.append("ppid=").append(getDeviceId()).append("&");
        sbFeedback.append("mode=").append(Uri.encode(Build.MODEL)).append("&");
        // getSDKVersion returns the release string, so this reads like android8.1.0 rather than an
        // API level.
        sbFeedback.append("os=").append("android").append(getSDKVersion()).append("&");
        sbFeedback.append("version=").append(AppUtil.getVersionCode(NovelLightApplication.getInstance())).append("&");
        sbFeedback.append("phone=").append(NetworkUtil.getNetType(NovelLightApplication.getInstance())).append("&");
        sbFeedback.append("eid=").append(getChannelId(NovelLightApplication.getInstance())).append("&");
        sbFeedback.append("orgeid=").append(getOriginChannelId()).append("&");
        // Gender comes from the stored sex_result choice and defaults to SEX_BOY when none is
        // saved.
        sbFeedback.append("gender=").append(preference.getInt("sex_result", SexSelectActivity.SEX_BOY)).append("&");
        // 添加部分 uuid等关键字段
        sbFeedback.append("uuid=").append(getUuid()).append("&");
        sbFeedback.append("imsi=").append(getIMSI()).append("&");
        sbFeedback.append("iccid=").append(getICCID()).append("&");
        sbFeedback.append("cpu=").append(getCpuSerial()).append("&");
        sbFeedback.append("mac=").append(getMac()).append("&");
        sbFeedback.append("date=").append(System.currentTimeMillis()).append("&");
        sbFeedback.append("brand=").append(Uri.encode(getBrand()));

        return sbFeedback;
    }


    /**
     * Reads the UMENG_CHANNEL meta-data from the manifest. A non-empty value is cached in
     * channelId; an empty one is not, so the next call reads the manifest again.
     */
    public static String getChannelId(Context context) {
        if (!TextUtils.isEmpty(channelId)) {
            return channelId;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            String UMENGChannelId = appInfo.metaData.getString("UMENG_CHANNEL", "");
            if (UMENGChannelId != null)
                channelId = UMENGChannelId.toString();
        } catch (Throwable e) {
            // Any failure, such as a null metaData bundle when the manifest declares no meta-data,
            // yields an empty channel.
            channelId = "";
        }

        return channelId;
    }

    /**
     * Keeps the first channel ever seen: once origin_channel_id holds a value, later results of
     * getChannelId no longer change it. If the channel is empty, the empty value is stored and the
     * lookup repeats on each call.
     */
    public static String getOriginChannelId() {
        if (!TextUtils.isEmpty(originChannelId)) {
            return originChannelId;
        }

        originChannelId = sPreference.getString("origin_channel_id", "");
        if (TextUtils.isEmpty(originChannelId)) {
            originChannelId = getChannelId(sApplication);
            sPreference.putString("origin_channel_id", originChannelId);
        }

        return originChannelId;
    }

    /**
     * Returns the device id from memory, then from the device_imei preference, then from
     * TelephonyManager. A missing id, an all-zero numeric id such as 000000000000000, or any
     * failure (including a missing permission) is replaced by generateIMEI, which persists its own
     * value.
     */
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        String temp = sPreference.getString("device_imei", "");
        if (TextUtils.isEmpty(temp)) {
            try {
                TelephonyManager telManager = (TelephonyManager) NovelLightApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telManager.getDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    imei = generateIMEI();
                } else {
                    // isDigitsOnly guards parseLong. A digit string too long for a long still
                    // throws NumberFormatException, which the outer catch also turns into a
                    // generated id.
                    if (TextUtils.isDigitsOnly(deviceId) && Long.parseLong(deviceId) == 0L) {
                        deviceId = generateIMEI();
                    }
                    imei = deviceId;
                    sPreference.putString("device_imei", imei);
                }
            } catch (Throwable e) {
                imei = generateIMEI();
            }
        } else {
            imei = temp;
        }

        return imei;
    }

    /**
     * Joins the current milliseconds and a random number below 1000000; for example, 123 and 45
     * give "12345". That string is replaced by its MD5 digest when MD5Util returns a non-empty
     * one, and the result is saved so it survives restarts.
     */
    private static String generateIMEI() {
        String imei = String.format(Locale.getDefault(), "%d%d", System.currentTimeMillis(), new Random().nextInt(1000000));
        String md5 = MD5Util.encode(imei.getBytes());
        if (!TextUtils.isEmpty(md5)) {
            imei = md5;
        }
        sPreference.putString("device_imei", imei);
        return imei;
    }

    public static String getUuid() {
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }

        String temp = sPreference.getString("device_uuid", "");
        if (TextUtils.isEmpty(temp)) {
            try {
                // With the dashes stripped, the stored id is the 32 hex characters of a random
                // UUID.
                uuid = UUID.randomUUID().toString();
                uuid = uuid.replaceAll("-", "");

                sPreference.putString("device_uuid", uuid);
            } catch (Throwable e) {
                uuid = "";
            }
        } else {
            uuid = temp;
        }

        return uuid;
    }

    /**
     * Because both cache checks use isEmpty, a null or empty subscriber id never short-circuits
     * them, and the next call queries TelephonyManager again.
     */
    public static String getIMSI() {
        if (!TextUtils.isEmpty(imsi)) {
            return imsi;
        }

        String temp = sPreference.getString("device_imsi", "");
        if (TextUtils.isEmpty(temp)) {
            try {
                TelephonyManager tm = (TelephonyManager) sApplication.getSystemService(Context.TELEPHONY_SERVICE);
                imsi = tm.getSubscriberId();
            } catch (Throwable e) {
                imsi = "";
            }

            sPreference.putString("device_imsi", imsi);
        } else {
            imsi = temp;
        }

        return imsi;
    }


    /**
     * Runs cat /proc/cpuinfo and keeps the untrimmed text after the first ':' of the last line
     * containing Serial, so "Serial : 0000abcd" yields " 0000abcd". With no such line cpu stays
     * null, and like an empty result it is looked up again on the next call.
     */
    public static String getCpuSerial() {
        if (!TextUtils.isEmpty(cpu)) {
            return cpu;
        }

        String temp = sPreference.getString("device_cpu", "");
        if (TextUtils.isEmpty(temp)) {
            String cpuSerial = null;
            try {
                Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                while (true) {
                    String str = input.readLine();
                    if (str == null) {
                        break;
                    }
                    if (str.indexOf("Serial") > -1) {
                        //提取序列号
                        cpuSerial = str.substring(str.indexOf(":") + 1, str.length());
                    }
                }

                cpu = cpuSerial;
                //关闭资源
                input.close();
                ir.close();
            } catch (Throwable e) {
                cpu = "";
            }

            sPreference.putString("device_cpu", cpu);
        } else {
            cpu = temp;
        }

        return cpu;
    }

    /**
     * 获取iccid
     */
    public static String getICCID() {
        // Follows the same chain as getIMSI, keyed by device_iccid and sourced from the SIM serial
        // number.
        if (!TextUtils.isEmpty(iccId)) {
            return iccId;
        }

        String temp = sPreference.getString("device_iccid", "");
        if (TextUtils.isEmpty(temp)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) sApplication.getSystemService(Context.TELEPHONY_SERVICE);
                iccId = telephonyManager.getSimSerialNumber();
            } catch (Throwable e) {
                iccId = "";
            }

            sPreference.putString("device_iccid", iccId);
        } else {
            iccId = temp;
        }

        return iccId;
    }

    /**
     * Reads the first line of the wlan0 address file and trims it. str starts as "" so the loop's
     * null check passes on entry, and the loop ends after the first line or at end of stream. On
     * failure or an empty file, mac keeps its earlier value, which is null on a first lookup.
     */
    public static String getMac() {
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }

        String temp = sPreference.getString("device_mac", "");
        if (TextUtils.isEmpty(temp)) {
            String str = "";
            try {
                Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                while (true) {
                    if (null == str) break;
                    str = input.readLine();
                    if (str != null) {
                        mac = str.trim();// 去空格
                        break;
                    }
                }
                input.close();
                ir.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            sPreference.putString("device_mac", mac);
        } else {
            mac = temp;
        }

        return mac;
    }

    /**
     * 获取手机的品牌
     */
    public static String getBrand() {
        // Falls back to an empty string if reading the field throws; getModel and getSDKVersion
        // use the same pattern.
        String brand;
        try {
            brand = Build.BRAND;
        } catch (Throwable e) {
            brand = "";
        }

        return brand;
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        String model;
        try {
            model = Build.MODEL;
        } catch (Throwable e) {
            model = "";
        }

        return model;
    }

    /**
     * 获取SDK版本
     */
    public static String getSDKVersion() {
        String version;
        try {
            version = android.os.Build.VERSION.RELEASE;
        } catch (Throwable e) {
            version = "";
        }

        return version;
    }
}
