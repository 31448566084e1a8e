/*
 * The host Activity as the reader sees it: lifecycle checks before loading or drawing, the
 * Activity whose window holds the WebView, and the header height used as top padding.
 */
package com.evrovan.translator.view;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * 阅读页所在的Activity
 */
public interface ActivityContext {

    boolean isDestroyed2();

    boolean isFinishOrDestroy();

    boolean isActiveInFront();

    @NonNull
    Activity getActivity();

    /**
     * @return 盖在阅读页上面的标题栏高度(dp)，正文从它下面开始
     */
    int getHeaderHeight();
}
