/*
 * Keeps a CommonTitleBar's title in step with the page loaded in the web view. The chrome client
 * copies each title the page reports, and the web view client reads the title again when a page
 * finishes and shows a fixed "page not found" text on load errors. Stepping back inside the web
 * view restores its custom title. One shared flag gates all these updates, so a subclass can call
 * setShowTitleFromWebView(false) to keep a fixed title. Closing from the title bar, and a back
 * step when goAble is false, both finish the screen with the same right-slide animation.
 */
package com.evrovan.lightreader.reader;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.view.titlebar.CommonTitleBar;
import com.evrovan.lightreader.view.titlebar.CommonTitleBarBean;
import com.evrovan.lightreader.view.titlebar.CommonTitleBarOnClickListener;
import com.evrovan.lightreader.view.webview.WebViewProgressBarWrapper;
import com.taltevel.common.util.LoggerInternal;

public abstract class CommonTitleBarWebViewActivity extends TitleBarWebViewActivity<CommonTitleBarBean,Object,CommonTitleBar> implements CommonTitleBarOnClickListener{
    private boolean isShowTitleFromWebView = true;//是否显示用webView自带的title

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBack() {
        LoggerInternal.d(TAG, "onBack()");
        // Sends the title bar's back button through the same handler as the back key instead of
        // finishing directly.
        super.onBackKeyDown();
    }

    @Override
    protected void onWebViewGoBack(boolean goAble) {
        super.onWebViewGoBack(goAble);
        // When goAble is true the screen stays open and the title is restored from the web view's
        // custom title; otherwise the activity finishes.
        if(goAble){
            if(isShowTitleFromWebView()){
                mTitleBar.setTitle(mWebView.getCustomTitle());
            }
        }else{
            finishWith2RightAnim();
        }
    }

    @Override
    public void onClose() {
        LoggerInternal.d(TAG, "onCancel");
        finishWith2RightAnim();
    }

    @Override
    public void onSearch() {
        // Only logs here, so a search tap does nothing unless a subclass overrides it.
        LoggerInternal.d(TAG, "onSearch");
    }

    @Override
    public void onOpenMenu() {
        LoggerInternal.d(TAG, "onOpenMenu");
    }

    @Override
    public TitleBarWebViewActivity<CommonTitleBarBean, Object, CommonTitleBar>.BaseWebViewClient initWebViewClient() {
        return new CommonWebViewClient();
    }

    @Override
    public TitleBarWebViewActivity<CommonTitleBarBean, Object, CommonTitleBar>.TitleBarWebChromeClient initWebChromeClient() {
        // Passes true as the parent chrome client's permission flag.
        return new CommonTitleBarWebChromeClient(this, mProgressBar, true);
    }

    protected class CommonWebViewClient extends TitleBarWebViewActivity<CommonTitleBarBean, Object, CommonTitleBar>.BaseWebViewClient {
        protected CommonWebViewClient() {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Reads the field directly while the other paths call isShowTitleFromWebView(); the
            // two only differ if a subclass overrides the getter.
            if (isShowTitleFromWebView)
                mTitleBar.setTitle("找不到网页");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isShowTitleFromWebView()) {
                String realTitle = mWebView.getTitle();
                // An empty title is skipped, so text set earlier, such as the error text, stays
                // when a failed page finishes without a title.
                if (!TextUtils.isEmpty(realTitle))
                    mTitleBar.setTitle(realTitle);
            }
        }
    }


    protected class CommonTitleBarWebChromeClient extends TitleBarWebViewActivity<CommonTitleBarBean, Object, CommonTitleBar>.TitleBarWebChromeClient {
        public CommonTitleBarWebChromeClient(BaseActivity context, WebViewProgressBarWrapper progressBar) {
            super(context, progressBar);
        }

        public CommonTitleBarWebChromeClient(BaseActivity context, WebViewProgressBarWrapper progressBar, boolean isPermissionsGranted) {
            super(context, progressBar, isPermissionsGranted);
        }



        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(isShowTitleFromWebView()){
                // Unlike onPageFinished, the received title is applied without an emptiness check.
                mTitleBar.setTitle(title);
            }
        }
    }

    /**
     * The change applies from the next title event on; the title already shown is left as is.
     */
    public void setShowTitleFromWebView(boolean showTitleFromWebView) {
        isShowTitleFromWebView = showTitleFromWebView;
    }

    public boolean isShowTitleFromWebView() {
        return isShowTitleFromWebView;
    }
}
