/*
 * Runs reading mode. A chapter address goes through loadContent to the loader; a successful result
 * is kept as mCurrTextInfo, drawn as HTML into the first WebView in the host window and reported
 * to the host. The book's contents are then fetched once for each new contents address. Page
 * script calls the @JavascriptInterface methods, and the navigation ones are posted to the main
 * looper before they touch any state. The host drives the same flow through WebViewInterface,
 * whose page turns read the previous and next addresses of the last loaded chapter.
 */
package com.evrovan.translator.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrovan.translator.core.NovelChapterInfo;
import com.evrovan.translator.core.NovelTextInfo;
import com.evrovan.translator.core.NovelTranslator;
import com.evrovan.translator.core.ReadNovelAsyncLoader;
import com.evrovan.translator.core.TranslateException;

/**
 * 阅读模式：通过ReadNovelAsyncLoader加载章节，在宿主布局里的WebView中显示成阅读页；
 * 页面上的操作(翻页、目录、书架、点击、统计)通过JavaScript回到这里。
 * 宿主用addJavascriptInterface(invoker, getName())注入，通过getWebViewInterface()控制。
 */
public class NovelTransJSInvoker {
    /**
     * 加载器。字段名d不能改：调试页(DebugActivity.hookNovelTranslator)按名字替换它
     */
    private ReadNovelAsyncLoader d = NovelTranslator.getInstance();

    private final NovelTransContext mContext;
    /**
     * Page-script navigation and the host's deferred work are posted here, so they run in the
     * order they were posted.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final WebViewInterface mWebViewInterface = new WebViewInterface();
    @Nullable
    private WebView mWebView;
    /**
     * Holds the last chapter that loaded successfully; it stays set when later loads fail, so page
     * turns start from it.
     */
    @Nullable
    private NovelTextInfo mCurrTextInfo;
    /**
     * Holds the contents for mChapterListUrl; it is cleared when a new contents address starts
     * loading and set only if the reply is still for that address.
     */
    @Nullable
    private NovelChapterInfo mCurrChapterInfo;
    //正在加载或已加载的目录页
    @Nullable
    private String mChapterListUrl;
    //最近一次要加载的正文地址
    @Nullable
    private String mCurrUrl;
    @Nullable
    private String mExtraData;
    private boolean mInTranslateMode;
    /**
     * Starts as shown; each click on the body flips it and reports the new value.
     */
    private boolean mControlBarShown = true;

    public NovelTransJSInvoker(@NonNull NovelTransContext context) {
        mContext = context;
    }

    /**
     * This is both the name the host registers the object under and the object name written into
     * every onclick of the generated pages, so the two must match.
     */
    public static String getName() {
        return "novelTrans";
    }

    public WebViewInterface getWebViewInterface() {
        return mWebViewInterface;
    }

    /**
     * 宿主调用的接口，在主线程调用
     */
    public class WebViewInterface {

        /**
         * 进入阅读模式并加载url这一章。加载(连同shouldInterceptLoad)放到下一次消息循环，
         * 宿主可以在初始化过程中调用，回调在初始化完成后才到
         */
        public void enter(final String url, String extraData) {
            mInTranslateMode = true;
            mExtraData = extraData;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadContent(url, PageType.CURRENT);
                }
            });
        }

        /**
         * 最后一章时以-6失败
         */
        public void loadNextChapter() {
            // With no chapter loaded yet, or on the last chapter, the address is null or empty and
            // loadContent reports REASON_CANNOT_TURNPAGE.
            loadContent(mCurrTextInfo == null ? null : mCurrTextInfo.getNextChapter(), PageType.NEXT);
        }

        /**
         * 第一章时以-6失败
         */
        public void loadPreviousChapter() {
            loadContent(mCurrTextInfo == null ? null : mCurrTextInfo.getPrevChapter(), PageType.PREVIOUS);
        }

        /**
         * 重新加载当前章；还没有加载成功过时加载url
         */
        public void reload(String url) {
            loadContent(mCurrTextInfo != null ? mCurrTextInfo.getCurrChapter() : url, PageType.CURRENT);
        }

        public boolean isInTranslateMode() {
            return mInTranslateMode;
        }

        /**
         * 退出阅读模式
         *
         * @return 应打开的原网页地址(当前章)
         */
        public String exit() {
            mInTranslateMode = false;
            // Falls back to the last requested address when no chapter has loaded, for example
            // after a failed first load.
            return mCurrTextInfo != null ? mCurrTextInfo.getCurrChapter() : mCurrUrl;
        }

        /**
         * 在主线程回调目录页地址
         */
        public void getExtraData(final GetExtraDataCallback callback) {
            // The address is read now, not when the posted callback runs, so a contents load
            // finishing in between does not change the reported value.
            final String chapterListUrl = getChapterListUrl();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onExtraDataReceived(chapterListUrl);
                }
            });
        }

        @Nullable
        public NovelChapterInfo getCurrNovelChapterInfo() {
            return mCurrChapterInfo;
        }

        @Nullable
        public NovelTextInfo getCurrNovelTextInfo() {
            return mCurrTextInfo;
        }

        /**
         * 上报阅读页的设置：正文字号(WebView的默认字号按文字缩放换算)
         */
        public void reportConfig() {
            WebView webView = getWebView(mContext.getActivityContext().getActivity());
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                // For example, a default size of 16 with a text zoom of 150 reports 24; integer
                // division drops any fraction.
                mContext.onEnumEvent("trans_font_size", String.valueOf(settings.getDefaultFontSize() * settings.getTextZoom() / 100));
            }
        }
    }

    public interface GetExtraDataCallback {
        void onExtraDataReceived(String extraData);
    }

    // ---------------- 页面调用(JavaBridge线程)，转到主线程 ----------------

    @JavascriptInterface
    public void next() {
        // Bridge calls arrive off the main thread; posting keeps loadContent and the fields it
        // writes on the main looper.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mWebViewInterface.loadNextChapter();
            }
        });
    }

    @JavascriptInterface
    public void previous() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mWebViewInterface.loadPreviousChapter();
            }
        });
    }

    @JavascriptInterface
    public void openChapterList() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The host gets the current contents address first, then the list is drawn in the
                // WebView; nothing is drawn until the contents have loaded.
                mContext.openChapterList(getChapterListUrl(), mExtraData);
                showChapterList();
            }
        });
    }

    /**
     * 目录里点了一章：在阅读模式中打开
     */
    @JavascriptInterface
    public void openChapter(final String url) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                loadContent(url, PageType.CURRENT);
            }
        });
    }

    @JavascriptInterface
    public void openBookrack() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mContext.openBookrack();
            }
        });
    }

    /**
     * 点击正文：切换宿主标题栏
     */
    @JavascriptInterface
    public void toggleControlBar() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mControlBarShown = !mControlBarShown;
                mContext.onControlBarStatus(mControlBarShown);
            }
        });
    }

    @JavascriptInterface
    public void onCountEvent(String eventName) {
        mContext.onCountEvent(eventName);
    }

    @JavascriptInterface
    public void onEnumEvent(String key, String value) {
        mContext.onEnumEvent(key, value);
    }

    @JavascriptInterface
    public void onCustomEvent(String action, String info) {
        mContext.onCustomEvent(action, info);
    }

    // ---------------- 加载 ----------------

    private void loadContent(final String url, final PageType pageType) {
        // An empty address fails at once without asking the host: for CURRENT it is an empty-url
        // error, and for a page turn it means there is no such chapter.
        if (TextUtils.isEmpty(url)) {
            int reason = pageType == PageType.CURRENT ? TranslateException.REASON_EMPTY_URL
                    : TranslateException.REASON_CANNOT_TURNPAGE;
            mContext.onLoadContentFail(url, pageType, new TranslateException(reason));
            return;
        }
        // The host may take over this load; then nothing is recorded and no callback follows.
        if (mContext.shouldInterceptLoad(url, pageType)) {
            return;
        }
        mCurrUrl = url;
        // The callback types show that false loads a chapter's text and true, as used by
        // loadChapterList, loads a contents page.
        d.load(url, false, new ReadNovelAsyncLoader.LoadCallback<NovelTextInfo>() {
            @Override
            public void onSuccess(@NonNull NovelTextInfo result) {
                // The order matters: the page is drawn and the host told before the contents load
                // starts, and loadChapterList needs this result's addresses.
                mCurrTextInfo = result;
                showPage(result);
                mContext.onLoadContentSuccess(result, pageType);
                loadChapterList(result);
            }

            @Override
            public void onFail(TranslateException exception) {
                mContext.onLoadContentFail(url, pageType, exception);
            }

            @Override
            public void onProcess(int process) {
                mContext.onProcess(url, process);
            }

            @Override
            public boolean shouldInterruptOnProcess(int process) {
                // Asks the loader to stop once the Activity is finishing or destroyed, so no page
                // is drawn for a dead screen.
                return mContext.getActivityContext().isFinishOrDestroy();
            }
        });
    }

    /**
     * 目录页变了(换书或第一次)才加载目录
     */
    private void loadChapterList(NovelTextInfo textInfo) {
        // Without a contents address, the chapter's own address stands in; for example, chapters A
        // and B that both lack one load contents twice, once for A and once for B.
        final String url = TextUtils.isEmpty(textInfo.getChapterListUrl()) ? textInfo.getCurrChapter() : textInfo.getChapterListUrl();
        // If the address matches the one already loading or loaded, the load is skipped, so
        // turning pages within one book fetches the contents only once.
        if (TextUtils.equals(url, mChapterListUrl)) {
            return;
        }
        mChapterListUrl = url;
        // Cleared so that getChapterListUrl and showChapterList do not use the previous book's
        // contents while the new ones load.
        mCurrChapterInfo = null;
        d.load(url, true, new ReadNovelAsyncLoader.LoadCallback<NovelChapterInfo>() {
            @Override
            public void onSuccess(@NonNull NovelChapterInfo result) {
                // A reply for an address that is no longer current is dropped, for example book
                // A's contents arriving after book B's have started loading.
                if (TextUtils.equals(url, mChapterListUrl)) {
                    mCurrChapterInfo = result;
                    mContext.onLoadChapterListSuccess(result);
                }
            }

            @Override
            public void onFail(TranslateException exception) {
                if (TextUtils.equals(url, mChapterListUrl)) {
                    // 下次翻页时重试
                    mChapterListUrl = null;
                    mContext.onLoadChapterListFail(url, exception);
                }
            }

            @Override
            public void onProcess(int process) {
            }

            @Override
            public boolean shouldInterruptOnProcess(int process) {
                return mContext.getActivityContext().isFinishOrDestroy();
            }
        });
    }

    /**
     * Prefers the address reported by the loaded contents. Before they arrive, it gives the
     * current chapter's contents address, which may be empty, and it gives null when nothing has
     * loaded.
     */
    @Nullable
    private String getChapterListUrl() {
        if (mCurrChapterInfo != null) {
            return mCurrChapterInfo.getUrl();
        }
        return mCurrTextInfo != null ? mCurrTextInfo.getChapterListUrl() : null;
    }

    // ---------------- 阅读页 ----------------

    private void showPage(NovelTextInfo info) {
        String js = getName();
        StringBuilder body = new StringBuilder("<div class=\"content\">");
        // Each line, empty ones included, becomes its own escaped paragraph; split drops trailing
        // empty lines.
        for (String paragraph : info.getNovelContent().split("\n")) {
            body.append("<p>").append(escape(paragraph)).append("</p>");
        }
        body.append("</div><div class=\"nav\">")
                .append(navLink(js, "previous()", "trans_prev", "上一章"))
                .append(navLink(js, "openChapterList()", "trans_chapter_list", "目录"))
                .append(navLink(js, "openBookrack()", "trans_bookrack", "书架"))
                .append(navLink(js, "next()", "trans_next", "下一章"))
                .append("</div>");
        show(info.getCurrChapter(), info.getTitle(), body);
    }

    /**
     * 目录加载完后，在阅读页显示目录：每章一个链接
     */
    private void showChapterList() {
        if (mCurrChapterInfo == null) {
            return;
        }
        StringBuilder body = new StringBuilder("<ul class=\"chapters\">");
        // Each chapter address goes into an openChapter call inside the onclick, and
        // stopPropagation keeps the click from toggling the bar.
        for (NovelChapterInfo.Chapter chapter : mCurrChapterInfo.getChapterList()) {
            body.append("<li><a href=\"javascript:;\" onclick=\"event.stopPropagation();").append(getName())
                    .append(".openChapter('").append(escape(chapter.getChapterUrl())).append("')\">")
                    .append(escape(chapter.getChapterName())).append("</a></li>");
        }
        show(mCurrChapterInfo.getUrl(), mCurrChapterInfo.getName(), body.append("</ul>"));
    }

    /**
     * 在宿主的WebView里显示一页：页头、标题和body；点击正文切换标题栏
     */
    private void show(String url, String title, CharSequence body) {
        ActivityContext activityContext = mContext.getActivityContext();
        if (activityContext.isDestroyed2()) {
            return;
        }
        WebView webView = getWebView(activityContext.getActivity());
        if (webView != null) {
            // The body's top padding is getHeaderHeight, so the title starts below the host's
            // header. WebViewClientHelper answers the stylesheet link when the host passes
            // requests to it.
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                    + "<title>" + escape(title) + "</title>"
                    + "<link rel=\"stylesheet\" href=\"" + WebViewClientHelper.READER_CSS_URL + "\">"
                    + "</head><body style=\"padding-top:" + activityContext.getHeaderHeight() + "px\" onclick=\"" + getName() + ".toggleControlBar()\">"
                    + "<h1 class=\"title\">" + escape(title) + "</h1>" + body + "</body></html>";
            // The source address serves as both the base and the history URL, so relative links in
            // the page resolve against that site.
            webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
        }
    }

    /**
     * 宿主布局里的WebView(第一个)
     */
    @Nullable
    private WebView getWebView(Activity activity) {
        // The WebView is found once by a depth-first walk of the window and then cached for the
        // life of this object.
        if (mWebView == null) {
            mWebView = findWebView(activity.getWindow().getDecorView());
        }
        return mWebView;
    }

    @Nullable
    private static WebView findWebView(View view) {
        // The walk is depth-first with children in index order, so the first WebView reached wins,
        // even one nested deep inside an earlier group.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView webView = findWebView(group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    /**
     * 按钮：先计数再调用；不让点击冒泡到body(那是切换标题栏)
     */
    private static String navLink(String js, String call, String event, String text) {
        return "<a href=\"javascript:;\" onclick=\"event.stopPropagation();" + js + ".onCountEvent('" + event + "');"
                + js + "." + call + "\">" + text + "</a>";
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the entities made by the later replacements are not escaped
        // again; for example, < becomes &lt;, not &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void runOnMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
