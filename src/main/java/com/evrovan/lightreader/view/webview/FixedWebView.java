/*
 * A WebView subclass that reaches into platform internals by reflection so that known failures on
 * certain SDK ranges are absorbed instead of thrown. Loading the class turns off accessibility
 * state on Jelly Bean before Jelly Bean MR2. Each constructor runs init, which records whether the
 * zoom controller swap applies (KitKat and later) and, on Lollipop and later, wraps the
 * contents-client adapter's UI handler in SafeHandler. The zoom swap is deferred to the first load
 * call and attempted once per instance. destroy marks the view destroyed, detaches it, and absorbs
 * one specific TTS IllegalArgumentException by tearing the provider down directly. In debug
 * builds, failures are written as timestamped text files to the crash log directory.
 */
package com.evrovan.lightreader.view.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.SafeWebSettingsWrapper;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.utils.AppFileUtils;
import com.evrovan.lightreader.utils.ViewUtils;
import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.util.IOUtils;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.ReflectionUtils;
import com.taltevel.common.util.SdkVersionUtil;
import com.taltevel.common.util.TextUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

public class FixedWebView extends WebView {
    /**
     * Computed once in init from needFixZoomButtonControllerNotRegisteredBug; the second flag
     * records that the one-time zoom swap was attempted.
     */
    private boolean mNeedFixZoomButtonControllerNotRegisteredBug;
    private boolean mHasFixZoomButtonControllerNotRegisteredBug;
    /**
     * Set at the start of destroy; read by isDestroyed and canGoBack.
     */
    private boolean mIsDestroyed = false;

    static {
        // 关闭App的辅助功能（无障碍服务）
        forceDisableAccessibilityIfNeed(NovelLightApplication.getInstance());
    }

    /**
     * Acts only from Jelly Bean up to, but not including, Jelly Bean MR2, as SdkVersionUtil
     * reports. It takes the AccessibilityManager singleton through its static getInstance and sets
     * its state to off. Any Throwable is swallowed, and its stack trace is printed only in debug
     * builds.
     */
    private static void forceDisableAccessibilityIfNeed(Context context) {
        if (SdkVersionUtil.hasJellyBean() && !SdkVersionUtil.hasJellyBeanMR2()) {
            try {
                AccessibilityManager accessMgr = (AccessibilityManager) ReflectionUtils.callStaticMethod(AccessibilityManager.class, "getInstance",
                        new Class[]{Context.class}, new Object[]{context});

                // The manager's handler is replaced before the state change, so whatever that call
                // posts goes to a handler on the main looper.
                ReflectionUtils.setObjectField(accessMgr, "mHandler", new Handler(context.getMainLooper()));
                ReflectionUtils.callMethod(accessMgr, "setAccessibilityState", new Class[]{boolean.class}, new Object[]{false});
            } catch (Throwable t) {
                if (Consts.DEBUG) {
                    t.printStackTrace();
                }
            }
        }
    }

    public FixedWebView(Context context) {
        super(context);
        init();
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    /**
     * Runs from every constructor after the super constructor, so the reflective lookups see a
     * provider that is already built.
     */
    private void init() {
        mNeedFixZoomButtonControllerNotRegisteredBug = needFixZoomButtonControllerNotRegisteredBug();
        initSafeWebViewContentsClientAdapter();
    }

    /**
     * Created lazily by getSettings and reused, and re-pointed whenever super returns a different
     * settings object.
     */
    private SafeWebSettingsWrapper mWebSettingWrapper;

    /**
     * Only from Jelly Bean to before KitKat does this return the wrapper; on other versions, or if
     * the wrapping throws, the raw settings from super are returned.
     */
    @Override
    @UiThread
    public WebSettings getSettings() {
        WebSettings webSettings = super.getSettings();

        if (isTtsErrorSdkVersion() && webSettings != null) {
            try {
                if (mWebSettingWrapper == null) {
                    mWebSettingWrapper = new SafeWebSettingsWrapper(webSettings);
                } else if (mWebSettingWrapper.getSettings() != webSettings) {
                    mWebSettingWrapper.setSettings(webSettings);
                }

                webSettings = mWebSettingWrapper;
            } catch (Throwable t) {
                if (LoggerInternal.isShowLog()) {
                    LoggerInternal.w("getSettings ex " + t);
                }
            }
        }
        return webSettings;
    }

    /**
     * Except on ColorOS, zoom is enabled only while more than one finger is down. For example, the
     * first finger down (count 1) turns zoom off, a second finger (count 2) turns it on, and
     * lifting either finger turns it off again. getAction is not masked, so only pointer indexes 0
     * to 2 match these cases; other pointer events take the default branch and leave the settings
     * unchanged. The settings change comes before super, so the WebView handles this same event
     * with the new zoom state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (DeviceUtil.isColorOS()) {
            return super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    try {
                        if (ev.getPointerCount() > 1) {
                            getSettings().setBuiltInZoomControls(true);
                            getSettings().setSupportZoom(true);
                        } else {
                            getSettings().setBuiltInZoomControls(false);
                            getSettings().setSupportZoom(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onTouchEvent(ev);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:
                    try {
                        getSettings().setBuiltInZoomControls(false);
                        getSettings().setSupportZoom(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onTouchEvent(ev);
                default:
                    return super.onTouchEvent(ev);
            }
        }
    }

    /**
     * The flag is set first, so canGoBack already returns false if a later step throws. The view
     * is emptied, hidden and detached from its parent before the platform destroy runs.
     */
    @Override
    public void destroy() {
        mIsDestroyed = true;
        removeAllViews();
        setVisibility(GONE);
        ViewUtils.removeParentIfExist(this);

        try {
            super.destroy();
        } catch (IllegalArgumentException ex) {
            String exStr = ex.toString();
            // Only the TTS "service not registered" case is absorbed; any other
            // IllegalArgumentException is rethrown to the caller.
            if (isTtsConnNotRegisterException(exStr)) {
                fixTtsConnNotRegisterExceptionWhenDestroy();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Matches both substrings case-insensitively, and only in the Jelly Bean to pre-KitKat range;
     * outside that range it returns false, so destroy rethrows.
     */
    private boolean isTtsConnNotRegisterException(String ex) {
        if (isTtsErrorSdkVersion()) {
            String exLower = ex.toLowerCase();
            return exLower.indexOf("android.speech.tts.texttospeech") != -1
                    && exLower.indexOf("service not registered") != -1;
        }
        return false;
    }

    private boolean isTtsErrorSdkVersion() {
        return SdkVersionUtil.hasJellyBean() && !SdkVersionUtil.hasKitKat();
    }

    /**
     * Tears the provider down by hand through its accessibility injector: it clears the injector's
     * callback, detaches the injector, then calls destroyJava and destroyNative in that order. If
     * the injector is null, nothing happens. Exceptions and Errors are caught separately, and both
     * are recorded only in debug builds.
     */
    private void fixTtsConnNotRegisterExceptionWhenDestroy() {
        try {
            Object mProvider = ReflectionUtils.getObjectField(this, "mProvider");
            Object mAccessibilityInjector = ReflectionUtils.getObjectField(mProvider, "mAccessibilityInjector");

            if (mAccessibilityInjector != null) {
                ReflectionUtils.setObjectField(mAccessibilityInjector, "mCallback", null);
                ReflectionUtils.setObjectField(mProvider, "mAccessibilityInjector", null);
                ReflectionUtils.callMethod(mProvider, "destroyJava");
                ReflectionUtils.callMethod(mProvider, "destroyNative");
            }
        } catch (Exception ex) {
            if (Consts.DEBUG) {
                ex.printStackTrace();

                String logTxt = "tts fix failed, exception = " + ex.toString();
                String fileName = "tts_fix_ex_" + System.currentTimeMillis() + ".txt";
                writeDebugLog(fileName, logTxt);
            }
        } catch (Error error) {
            if (Consts.DEBUG) {
                LoggerInternal.w(error.toString());

                String logTxt = "tts fix failed, error = " + error.toString();
                String fileName = "tts_fix_err_" + System.currentTimeMillis() + ".txt";
                writeDebugLog(fileName, logTxt);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        // A destroyed view reports no back history, so callers do not try to navigate it.
        return !mIsDestroyed && super.canGoBack();
    }

    @Override
    public void loadUrl(String url) {
        // Every load entry point runs the one-time check first, so whichever load comes first
        // triggers the zoom swap.
        checkFixZoomButtonControllerNotRegisteredBug();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        checkFixZoomButtonControllerNotRegisteredBug();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        checkFixZoomButtonControllerNotRegisteredBug();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void checkFixZoomButtonControllerNotRegisteredBug() {
        // The done flag is set even when the swap returns false, so a failed attempt is never
        // retried on this instance.
        if (mNeedFixZoomButtonControllerNotRegisteredBug && !mHasFixZoomButtonControllerNotRegisteredBug) {
            fixZoomButtonControllerNotRegisteredBug(this);
            mHasFixZoomButtonControllerNotRegisteredBug = true;
        }
    }

    /**
     * Any Exception from super becomes null, so callers must null-check the result.
     */
    @Override
    @Nullable
    public WebBackForwardList copyBackForwardList() {
        WebBackForwardList list = null;
        try {
            list = super.copyBackForwardList();
        } catch (Exception e) {}

        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Zoom Button Controller
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean needFixZoomButtonControllerNotRegisteredBug() {
        // True on KitKat and later.
        return SdkVersionUtil.hasKitKat();
    }

    /**
     * Skipped on ColorOS. It follows mProvider, mAwContents, the content view core and its
     * container view, then builds a SafeZoomButtonController on that container and wires it to a
     * new instance of the nested ZoomListener class of mZoomControls. It returns true only if
     * every step completes. If no nested class matches, the null class causes a
     * NullPointerException, which is caught as an Exception and gives false.
     */
    private static boolean fixZoomButtonControllerNotRegisteredBug(WebView webView) {
        boolean isReplaceSuc = false;

        if (!DeviceUtil.isColorOS()) {
            try {
                Object mProvider = ReflectionUtils.getObjectField(webView, "mProvider");
                Object mAwContents = ReflectionUtils.getObjectField(mProvider, "mAwContents");
                Object contentViewCore = ReflectionUtils.callMethod(mAwContents, "getContentViewCore");
                ViewGroup viewGroup = (ViewGroup) ReflectionUtils.callMethod(contentViewCore, "getContainerView");

                Object mZoomControls = ReflectionUtils.getObjectField(mAwContents, "mZoomControls");
                ZoomButtonsController zoomController = new SafeZoomButtonController(viewGroup);
                Class zoomClass = findZoomListenerClass(mZoomControls);

                // Assumes the first declared constructor takes only the enclosing mZoomControls
                // instance; any other signature makes newInstance throw, and that is caught below.
                Constructor zoomConstr = zoomClass.getDeclaredConstructors()[0];
                zoomConstr.setAccessible(true);
                ZoomButtonsController.OnZoomListener zoomControls =
                        (ZoomButtonsController.OnZoomListener)zoomConstr.newInstance(mZoomControls);

                zoomController.setOnZoomListener(zoomControls);
                View zoomControlsNew = zoomController.getZoomControls();
                ViewGroup.LayoutParams params = zoomControlsNew.getLayoutParams();
                // Right alignment applies only to FrameLayout params; other layout param types are
                // left as they are.
                if(params instanceof FrameLayout.LayoutParams){
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT;
                }

                // The controller is stored last, so a failure in any earlier step leaves the
                // original controller in place.
                ReflectionUtils.setObjectField(mZoomControls, "mZoomButtonsController", zoomController);
                isReplaceSuc = true;

                LoggerInternal.d("ZoomButtonController fixed success!");
            } catch (Exception ex) {
                if (Consts.DEBUG) {
                    ex.printStackTrace();

                    String logTxt = "ZoomButtonController fix failed, exception = " + ex.toString();
                    String fileName = "zoom_fix_ex_" + System.currentTimeMillis() + ".txt";
                    writeDebugLog(fileName, logTxt);
                }
            } catch (Error error) {
                if (Consts.DEBUG) {
                    LoggerInternal.w(error.toString());

                    String logTxt = "ZoomButtonController fix failed, error = " + error.toString();
                    String fileName = "zoom_fix_err_" + System.currentTimeMillis() + ".txt";
                    writeDebugLog(fileName, logTxt);
                }
            }
        }

        return isReplaceSuc;
    }

    /**
     * Called only from debug branches; it writes one text file per failure, named by the caller
     * with the current time in milliseconds.
     */
    private static void writeDebugLog(String fileName, String logTxt) {
        String dirPath = AppFileUtils.getCrashLogPath();
        IOUtils.writeFile(new File(dirPath), fileName, logTxt);
    }

    /**
     * Scans the nested classes of the object's runtime class and returns the first whose toString,
     * which includes the full binary name, contains "ZoomListener". It returns null if none does.
     */
    private static Class findZoomListenerClass(Object zoomControls) {
        Class clz = null;
        Class[] classList = zoomControls.getClass().getDeclaredClasses();
        for (Class tmpClz : classList) {
            if (tmpClz.toString().contains("ZoomListener")) {
                clz = tmpClz;
                break;
            }
        }

        return clz;
    }

    /**
     * Only setVisible is guarded: any Throwable it raises is swallowed, and in debug builds it is
     * also written to a file.
     */
    private static class SafeZoomButtonController extends ZoomButtonsController {
        public SafeZoomButtonController(View v) {
            super(v);
        }

        @Override
        public void setVisible(boolean visible) {
            try {
                super.setVisible(visible);
            } catch (Throwable throwable) {
                if (Consts.DEBUG) {
                    throwable.printStackTrace();

                    String logTxt = "ZoomButtonController setVisible exception = " + throwable.toString();
                    String fileName = "zoom_catch_ex_" + System.currentTimeMillis() + ".txt";
                    writeDebugLog(fileName, logTxt);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  AwContentsClientAdapter Handler
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void initSafeWebViewContentsClientAdapter() {
        // Lollipop and later only: the adapter's mUiThreadHandler is swapped for a SafeHandler
        // that wraps it. On any failure the original handler stays in place. The Error path skips
        // the file write in edit mode, but the Exception path does not check for it.
        if (SdkVersionUtil.hasLollipop()) {
            try {
                Object mProvider = ReflectionUtils.getObjectField(this, "mProvider");
                Object mContentsClientAdapter = ReflectionUtils.getObjectField(mProvider, "mContentsClientAdapter");
                Handler mUiThreadHandler = (Handler) ReflectionUtils.getObjectField(mContentsClientAdapter, "mUiThreadHandler");

                Handler mSafeHandler = new SafeHandler(mUiThreadHandler);
                ReflectionUtils.setObjectField(mContentsClientAdapter, "mUiThreadHandler", mSafeHandler);
            } catch (Exception ex) {
                if (Consts.DEBUG) {
                    ex.printStackTrace();

                    String logTxt = "Popupwindow fix failed, exception = " + ex.toString();
                    String fileName = "popwin_fix_ex_" + System.currentTimeMillis() + ".txt";
                    writeDebugLog(fileName, logTxt);
                }
            } catch (Error error) {
                if (Consts.DEBUG) {
                    LoggerInternal.w(error.toString());

                    String logTxt = "Popupwindow fix failed, error = " + error.toString();
                    String fileName = "popwin_fix_err_" + System.currentTimeMillis() + ".txt";
                    if (!isInEditMode()) {
                        writeDebugLog(fileName, logTxt);
                    }
                }
            }
        }
    }

    /**
     * Built with Handler's no-argument constructor, so it binds to the looper of the thread that
     * constructs the view. handleMessage hands each message to the wrapped handler's
     * handleMessage; any Throwable is logged with the page history instead of propagating.
     * Runnables posted here are run by Handler's own dispatch, outside this guard.
     */
    private static class SafeHandler extends Handler {
        Handler mWrapHandler;

        public SafeHandler(Handler wrapHandler) {
            mWrapHandler = wrapHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                mWrapHandler.handleMessage(msg);
            } catch (Throwable t) {
                StringBuilder builder = new StringBuilder();

                try {
                    buildExceptionLog(msg, builder);
                } catch (Throwable t2) {
                    // If building the log itself fails, only the secondary throwable's message is
                    // appended, shortened by TextUtil with a limit of 100.
                    builder.append("ex2=" + TextUtil.subExceptionMessage(t2, 100));
                }

                String errorTxt = builder.toString();
                LoggerInternal.w(errorTxt);
            }
        }

        /**
         * Assumes msg.obj is a WebViewTransport; a wrong type or a null history list throws, and
         * the caller catches it. For example, a history of two entries gives "url1;url2;", and an
         * empty history gives "list=0".
         */
        private void buildExceptionLog(Message msg, StringBuilder builder) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
            WebView webView = transport.getWebView();
            if (webView == null) {
                builder.append("webview=null.");
                return;
            }

            WebBackForwardList historyList = webView.copyBackForwardList();
            int size = historyList.getSize();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    WebHistoryItem item = historyList.getItemAtIndex(i);
                    builder.append(item.getUrl());
                    builder.append(";");
                }
            } else {
                builder.append("list=0");
            }
        }
    }

}
