/*
 * Builds a new map on each getHeader() call, holding the app's version code from the package
 * manager and the model, brand and SDK level from Build.
 */
package com.evrovan.bqdatacollect;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用没有设置 ParamInter 时使用的公共参数: 设备信息
 */
public class DefaultParam implements BQAnalysisConfig.ParamInter {

    @Override
    public Map<String, String> getHeader() {
        Map<String, String> params = new HashMap<String, String>();
        Context context = BQAnalysisConfig.getApplicationContext();
        // Any failure here, including a null application context, falls back to version code "0"
        // instead of failing the whole header.
        try {
            params.put("versioncode", String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (Exception e) {
            params.put("versioncode", "0");
        }
        params.put("model", Build.MODEL); // 手机型号
        params.put("brand", Build.BRAND); // 品牌
        params.put("sdkversion", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }
}
