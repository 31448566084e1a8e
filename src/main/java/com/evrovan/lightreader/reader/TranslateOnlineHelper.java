/*
 * Links reader chapter pages to the translator: genExtraData packs a chapter page's id and md
 * query parameters into a JSON string, parseUrlFromExtraData rebuilds the chapter list URL from
 * that string, and transSkipPath opens either the translator screen or the plain web page. The
 * choice depends on a stored preference and the translator's canTranslate check. All methods are
 * static and the class holds no state.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.utils.UmengUtils;
import com.evrovan.translator.core.NovelTranslator;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslateOnlineHelper {

    /**
     * Compares the host exactly; a null URL or a URL with no host gives false.
     */
    private static boolean isInVrChapter(WebView webView) {
        String url = webView.getUrl();
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "k.reader.example".equals(uri.getHost());
    }

    /**
     * Example: a URL on the chapter host with ?id=12&md=ab gives a JSON object with id "12" and md
     * "ab"; off that host, or with either parameter missing or empty, it returns "".
     */
    public static String genExtraData(WebView webView) {
        String extraData = "";
        if (TranslateOnlineHelper.isInVrChapter(webView)) {
            String url = webView.getUrl();
            Uri uri = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            String md = uri.getQueryParameter("md");
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(md)) {
                JSONObject jo = new JSONObject();

                try {
                    jo.put("id", id);
                    jo.put("md", md);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                extraData = jo.toString();
            }
        }
        return extraData;
    }

    public static @Nullable String parseUrlFromExtraData(@Nullable String extraData) {

        if (!TextUtils.isEmpty(extraData)) {
            try {
                JSONObject jo = new JSONObject(extraData);
                String id = jo.optString("id");
                String md = jo.optString("md");

                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(md)) {
                    return "http://k.reader.example/vr/list?id=" + id + "&md=" + md;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * from is passed on only to the translator page.
     */
    public static void transSkipPath(Context context, String url, String extraData, int from) {

        HashMap<String, String> propsMap = new HashMap<>();

        // The preference defaults to false, so without a stored value the original page opens.
        boolean isAutoTrans = NovelLightPreference.getInstance().getBoolean("is_auto_trans",
                                                                            false);

        // 三种情况：
        // 1. 用户没开自动跳转：直接跳网页不翻译
        // 2. 用户开启了自动跳转 且 可翻译的网页：直接跳转翻译
        // 3. 用户开启了自动跳转 且 不可翻译的网页：直接跳转网页不翻译
        if (isAutoTrans && NovelTranslator.getInstance().canTranslate(url)) {
            openTranlatorPage(context, url, extraData, from);
            propsMap.put(EventIDConsts.PROP_TO_TRANS_OR_ORIGINAL, "trans");
        } else {
            openOriginalPage(context, url, extraData);
            propsMap.put(EventIDConsts.PROP_TO_TRANS_OR_ORIGINAL, "original");
        }

        // The event is sent on both branches, tagged with the branch taken.
        UmengUtils.trackCustomKVEvent(EventIDConsts.TRY_TO_TRANS, propsMap);
    }

    public static void openTranlatorPage(Context context, String url, String extra, int from) {
        NovelTranslateActivity.goActivity(context, url, extra, from);
    }

    public static void openOriginalPage(Context context, String url, String extra) {
        NovelWebViewActivity.goToWebViewActivity(context, url, extra);
    }
}
