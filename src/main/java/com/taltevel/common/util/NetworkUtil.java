/*
 * Reads the active network from ConnectivityManager to report whether a connection is up and what
 * kind it is. Both public methods go through getActiveNetworkInfo, which gives null for a null
 * context or a missing service, so callers treat that as no network.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetworkUtil {

    /**
     * @return WiFi 或移动网络是否已连接
     */
    public static boolean checkWifiAndGPRS(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return "wifi", 移动网络的子类型名 (如 "LTE"), 无网络时为 ""
     */
    public static String getNetType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        String subtype = info.getSubtypeName();
        // A mobile network with no subtype name falls back to its type name, such as MOBILE.
        return subtype == null || subtype.length() == 0 ? info.getTypeName() : subtype;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
