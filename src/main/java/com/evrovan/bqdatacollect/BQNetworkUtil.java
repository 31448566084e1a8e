/*
 * Reports whether the device has a connected active network of any kind. It returns false when the
 * connectivity service is unavailable or when no network is active.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BQNetworkUtil {

    /**
     * WiFi 或移动网络是否已连接; 没有网络时日志留在文件里, 等下次上发
     */
    public static boolean checkWifiAndGPRS(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
