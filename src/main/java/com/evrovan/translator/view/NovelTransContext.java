/*
 * Callbacks from the reader to its host. For each chapter load, NovelTransJSInvoker asks
 * shouldInterceptLoad first, forwards progress to onProcess, and reports success or failure. After
 * a successful chapter it loads the contents only when their address has changed, and it reports
 * that result separately.
 */
package com.evrovan.translator.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrovan.translator.core.NovelChapterInfo;
import com.evrovan.translator.core.NovelTextInfo;
import com.evrovan.translator.core.TranslateException;

/**
 * 阅读页和宿主的约定：宿主提供Activity，接收加载结果和页面上的操作。
 * 回调都在主线程
 */
public interface NovelTransContext {

    @NonNull
    ActivityContext getActivityContext();

    /**
     * 页面上点了"目录"
     */
    void openChapterList(@Nullable String url, @Nullable String extraData);

    /**
     * 点击正文时显示/隐藏宿主的标题栏
     */
    void onControlBarStatus(boolean show);

    /**
     * 页面上点了"书架"
     */
    void openBookrack();

    void onCountEvent(String eventName);

    void onEnumEvent(String key, String value);

    void onCustomEvent(String action, String info);

    /**
     * 每次加载正文前调用
     *
     * @return true 不加载
     */
    boolean shouldInterceptLoad(String url, PageType pageType);

    void onLoadContentSuccess(@NonNull NovelTextInfo novelTextInfo, PageType pageType);

    /**
     * url may be null or empty: a CURRENT load then fails with REASON_EMPTY_URL, and a page turn
     * fails with REASON_CANNOT_TURNPAGE.
     */
    void onLoadContentFail(String url, PageType pageType, TranslateException e);

    void onLoadChapterListSuccess(@NonNull NovelChapterInfo novelChapterInfo);

    /**
     * The invoker clears its contents address before this call, so the next successful chapter
     * load retries.
     */
    void onLoadChapterListFail(String url, TranslateException e);

    /**
     * {@link com.evrovan.translator.core.ReadNovelAsyncLoader.PROCESS}
     */
    void onProcess(String url, int process);
}
