/*
 * Static helpers for the app's WebViews: lifecycle forwarding that prints and swallows any
 * Throwable, a screenshot scaler, a check for URLs that should go to another app, and cookie
 * writing. Every setCookie and removeCookie overload funnels into processCookie, which builds one
 * cookie string from the given parts and hands it to CookieManager, passing the domain as both the
 * URL and the domain attribute. Overloads without an expiry make persistent cookies with no
 * expires attribute; those with one write an absolute GMT expiry date.
 */
package com.evrovan.lightreader.view.webview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.taltevel.common.util.LoggerInternal;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class WebViewUtils {

    /**
     * flash-focus的js
     */
    private static final String URL_JS_FLASHFOCUS = "javascript:setflashfocus()";

    private WebViewUtils() {
    }

    public static boolean isFlashFocusJsUrl(String url) {
        return URL_JS_FLASHFOCUS.equals(url);
    }

    /**
     * 恢复WebView并执行flash-focus的js
     */
    public static void onResume(CustomWebView curWebView) {
        if (curWebView == null) {
            return;
        }
        try {
            curWebView.doOnResume();
            // resumeTimers and pauseTimers act on all WebViews in the process, so pausing one view
            // also halts JavaScript timers in the others.
            curWebView.resumeTimers();
            curWebView.loadUrl(URL_JS_FLASHFOCUS);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onPause(CustomWebView curWebView) {
        if (curWebView == null) {
            return;
        }
        try {
            curWebView.doOnPause();
            curWebView.pauseTimers();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onDestroy(CustomWebView curWebView) {
        if (curWebView == null) {
            return;
        }
        try {
            curWebView.destroy();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射调用WebView的getWebViewProvider
     */
    public static void systemOutProviderName() {
        try {
            // A throwaway WebView on the application context exists only for the reflective call;
            // the returned provider is discarded, the view is destroyed, and any failure, such as
            // the method not being found, is printed.
            WebView wv = new WebView(NovelLightApplication.getInstance());
            Method method = wv.getClass().getMethod("getWebViewProvider");
            method.invoke(wv);
            wv.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否是Chromium内核
     */
    public static boolean isChromiumCore() {
        // From API 19 the system WebView is Chromium-based, so the check goes by API level alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static Bitmap takeScaledScreenshot(WebView webview, int targetWidth, int targetHeight) {
        int sourceWidth, sourceHeight, sourceY = 0;
        Bitmap screenShot = null;
        try {
            webview.setDrawingCacheEnabled(true);
            Bitmap whole = webview.getDrawingCache();
            if (whole != null) {
                // Multiplying by 3 and dividing by 3 leaves the width unchanged. The height
                // follows the target aspect ratio: width 1080 with target 270×480 gives 1920. Both
                // sizes are then clamped to the cached bitmap, so a 1080×1600 cache is cropped
                // from the top to 1080×1600 and scaled by 0.25 horizontally and 0.3 vertically,
                // giving 270×480.
                sourceWidth = (webview.getWidth() * 3) / 3;
                // A zero targetWidth throws ArithmeticException here, which the catch turns into a
                // null result.
                sourceHeight = sourceWidth * targetHeight / targetWidth;
                sourceWidth = Math.min(sourceWidth, whole.getWidth());
                sourceHeight = Math.min(sourceHeight, whole.getHeight());
                Matrix mat = new Matrix();
                mat.postScale(targetWidth / (float) sourceWidth, targetHeight / (float) sourceHeight);

                screenShot = Bitmap.createBitmap(whole, 0, sourceY, sourceWidth, sourceHeight, mat, false);
                // The source cache is recycled once copied; the caller gets only the new bitmap,
                // or null when the cache was unavailable or anything threw.
                whole.recycle();
            }
            webview.setDrawingCacheEnabled(false);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return screenShot;
    }

    /**
     * 判断是否需要系统自动打开应用程序
     *
     * @param url
     * @return
     */
    public static boolean needOpenExternalApp(String url) {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d("url :" + url);
        }
        return !TextUtils.isEmpty(url)
                && !url.startsWith("wtai://wp/mc;")
                && !url.startsWith("tel:")
                && !url.matches("^(https?|ftp)://.*")
                && !url.equalsIgnoreCase("about:blank")
                && !url.startsWith("file://")
                && !url.startsWith("sogoucreditsutil://opencreditscenter");
    }

    public static void setCookie(String domain, String path, String key,
                                 String value, boolean isOnlyKeyValue) {
        // Overloads without an expiry pass persistent=true, so no expires attribute is written.
        setCookie(domain, path, key, value, false, false, isOnlyKeyValue);
    }

    public static void setCookie(String domain, String path, String key,
                                 String value) {
        setCookie(domain, path, key, value, false, false, false);
    }

    public static void setCookie(String domain, String path, String key,
                                 String value, boolean secure, boolean httpOnly, boolean isOnlyKeyValue) {
        processCookie(domain, domain, path, key, value, true, 0, secure, httpOnly, isOnlyKeyValue);
    }

    public static void setCookie(String domain, String path, String key,
                                 String value, long expires) {
        // Passing an expires value makes the cookie non-persistent, expiring at that absolute
        // time.
        setCookie(domain, path, key, value, expires, false, false, false);
    }

    /**
     * @param domain
     * @param path
     * @param key
     * @param value
     * @param expires
     * @param secure  The secure attribute will be set to the cookie if true.
     *                HTTPS connections are recommended to avoid MITM attacks.
     * @param httpOnly The httpOnly attribute will be set to the cookie if true.
     *                Cookies with the httpOnly attribute should not be exposed
     *                to client side scripts.
     */
    public static void setCookie(String domain, String path, String key,
                                 String value, long expires, boolean secure, boolean httpOnly, boolean isOnlyKeyValue) {
        processCookie(domain, domain, path, key, value, false, expires, secure, httpOnly, isOnlyKeyValue);
    }

    /**
     * 删除Cookie
     *
     * @param domain
     * @param path
     * @param key
     */
    public static void removeCookie(String domain, String path, String key) {
        // Deletes by overwriting the cookie with the value "empty" and expires 0, the epoch; a
        // date in the past makes the cookie expire. A non-empty value is required because
        // processCookie ignores empty ones.
        processCookie(domain, domain, path, key, "empty", false, 0, false, false, false);
    }

    /**
     * @param url
     * @param domain
     * @param path
     * @param key
     * @param value
     * @param persistent if true, cookie will not expire.<br/>
     *                   if false, use expires:Wdy, DD-Mon-YYYY HH:MM:SS GMT; for the expiration date.
     * @param expires    this time(currentTimeMillis, in milliseconds)
     * @param secure     The secure attribute will be set to the cookie if true.
     *                   HTTPS connections are recommended to avoid MITM attacks.
     * @param httpOnly   The httpOnly attribute will be set to the cookie if true.
     *                   Cookies with the httpOnly attribute should not be exposed
     *                   to client side scripts.
     */
    private static void processCookie(String url, String domain, String path,
                                      String key, String value, boolean persistent, long expires,
                                      boolean secure, boolean httpOnly, boolean isOnlyValue) {
        // An empty key, value or domain makes the call do nothing, without raising an error.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(domain)) {
            try {
                if (path == null) {
                    path = "";
                }
                // createInstance must come before CookieSyncManager.getInstance, which the final
                // sync uses.
                CookieSyncManager.createInstance(NovelLightApplication.getInstance());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);

                String expiredDate = "";
                SimpleDateFormat sFormat = null;
                String expiresAttr = "expires=";
                String split = ";";
                String keyValueStr = key + "=" + value + split;
                String domainStr = "domain=" + domain + split;
                // Each attribute gets a trailing ; only if another attribute follows it. A
                // persistent cookie that is neither secure nor HttpOnly, with path /, gives
                // k=v;domain=d;path=/, while a non-persistent secure one gives
                // k=v;domain=d;path=/;expires=...;secure.
                String pathStr = "path=" + path + (!persistent || secure || httpOnly ? split : "");
                String dateStr = "";
                if (!persistent) {
                    sFormat = new SimpleDateFormat("E,dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
                    TimeZone timeZone = TimeZone.getTimeZone("GMT");
                    sFormat.setTimeZone(timeZone);
                    GregorianCalendar gc = new GregorianCalendar(timeZone);
                    gc.setTimeInMillis(System.currentTimeMillis());
                    // expires is formatted as an absolute millisecond timestamp in GMT, not as an
                    // offset from now.
                    expiredDate = sFormat.format(Long.valueOf(expires));

                    dateStr = expiresAttr + expiredDate + (!secure && !httpOnly ? "" : split);
                }
                String secureStr = secure ? "secure" + (httpOnly ? split : "") : "";
                String httpOnlyStr = httpOnly ? "HttpOnly" : "";
                // With isOnlyValue set, only key=value; is sent, with no domain, path, expiry or
                // flag attributes.
                String cookie = isOnlyValue ? keyValueStr : keyValueStr + domainStr + pathStr + dateStr + secureStr + httpOnlyStr;
                cookieManager.setCookie(url, cookie);
                if (LoggerInternal.isShowLog()) {
                    LoggerInternal.i("WebViewUtils", "setCookie(" + url + ", " + cookie + ")");
                }
                // sync copies the cookie change from memory to persistent storage.
                CookieSyncManager.getInstance().sync();
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
