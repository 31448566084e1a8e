/*
 * Hosts a CustomWebView inside a pull-to-refresh layout, with a progress bar and an error page
 * over it. loadUrl stores the URL but loads it only once the view exists and a network is
 * available, and shows the error page when there is no network. initWebview calls loadUrl with the
 * stored URL, so a URL given before the view is created is loaded then. The web client and the
 * retry paths share isNetError: an error sets it and hides the WebView, and a retry clears it so
 * the next finished page is shown. An optional WebViewLoadingClient receives init, page start,
 * page finish and URL-override callbacks.
 */
package com.evrovan.lightreader.home;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.base.BaseFragment;
import com.evrovan.lightreader.base.ErrorPage;
import com.evrovan.lightreader.base.JSInvoker;
import com.evrovan.lightreader.view.SwipeRefreshLayoutCompat;
import com.evrovan.lightreader.view.webview.CustomWebView;
import com.evrovan.lightreader.view.webview.WebViewProgressBarWrapper;
import com.taltevel.common.util.NetworkUtil;

public class WebViewFragment extends BaseFragment {
    private WebViewProgressBarWrapper mProgressBar;
    private CustomWebView mWebView;
    private String mUrl;
    private View mProgressView;
    /**
     * Set by any load error and cleared only by a retry. While it is true, onPageFinished leaves
     * the WebView hidden.
     */
    private boolean isNetError = false;
    private ErrorPage mErrorPage;
    /**
     * Optional listener, checked for null at every call site.
     */
    private WebViewLoadingClient mClient;
    private SwipeRefreshLayoutCompat mSwipeLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_webview, container, false);
        initView(layoutView);
        return layoutView;
    }

    private void initView(View layoutView) {
        initProgressBar(layoutView);
        initWebview(layoutView);
        initRefreshView(layoutView);
    }

    private void initRefreshView(View layoutView) {
        mSwipeLayout = (SwipeRefreshLayoutCompat) layoutView.findViewById(R.id.sr_refresh);
        // Pull-to-refresh reloads the current page rather than mUrl, and it does not check the
        // network first.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNetError = false;
                mErrorPage.hide();
                mWebView.reload();
            }
        });
        // Pull-to-refresh starts disabled, and hosts turn it on with setPullToRefreshEnable.
        setPullToRefreshEnable(false);
    }

    private void initErrorPage(View contentChild) {
        // Without an activity no error page is built and mErrorPage stays null.
        if (getActivity() != null) {
            ViewGroup errorPageLayout = (ViewGroup) contentChild.findViewById(R.id.error_page_container);
            mErrorPage = new ErrorPage(getActivity(), null, new ErrorPage.OnRefreshListenner() {
                @Override
                public void onRefresh() {
                    // The error page's retry goes through refreshWebview, which loads mUrl only
                    // when a network is available.
                    refreshWebview(mUrl);
                }
            });
            // The error page fills its container. It starts hidden.
            errorPageLayout.addView(mErrorPage.getmContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mErrorPage.hide();
        }
    }

    private void initWebview(View layoutView) {
        // The progress bar, built earlier in initView, and the error page must both exist before
        // loadUrl runs. A failed network check calls showErrorView, and the progress listener is
        // set on mProgressBar.
        initErrorPage(layoutView);
        mWebView = (CustomWebView) layoutView.findViewById(R.id.webview);
        mWebView.setCustomWebViewClient(new AppWebViewClient());
        mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient((BaseActivity)getActivity(), mProgressBar, true));
        loadUrl(mUrl);
        // Page scripts can reach a JSInvoker under the name JSInvoker.
        mWebView.addJavascriptInterface(new JSInvoker(getActivity(), mWebView), "JSInvoker");
        if (mClient != null) {
            mClient.onWebViewInited();
        }
    }

    /**
     * Valid only after onCreateView, since mWebView is set there.
     */
    public void setOnScrollChangeListener(CustomWebView.OnScrollChangeListener listener) {
        mWebView.setOnScrollChangeListener(listener);
    }

    /**
     * Valid only after onCreateView, since mSwipeLayout is set there.
     */
    public void setPullToRefreshEnable(boolean enable) {
        mSwipeLayout.setEnabled(enable);
    }

    private class AppWebViewClient extends CustomWebView.CustomWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The page is revealed only after a real load that raised no error. isNetError is
            // cleared only by a retry (refreshWebview or pull-to-refresh), so after an error the
            // WebView stays hidden until then.
            if (!url.equals("about:blank") && !isNetError && null != mWebView) {
                mWebView.setVisibility(View.VISIBLE);
            }
            if (mClient != null) {
                mClient.onPageFinish(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            displayProgressBar();
            if (mClient != null) {
                mClient.onPageStart(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The flag is set before the error page is shown, so a later onPageFinished for this
            // load keeps the WebView hidden.
            isNetError = true;
            showErrorView();
            hideProgressBar();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        protected boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
            // When a client is set it alone decides whether a URL load is intercepted, and
            // otherwise the base class decides.
            return mClient != null ? mClient.interruptShouldOverrideUrlLoading(view, url) : super.interruptShouldOverrideUrlLoading(view, url);
        }
    }

    public void setmClient(WebViewLoadingClient mClient) {
        this.mClient = mClient;
    }

    /**
     * An empty or null URL is ignored and leaves mUrl unchanged.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url))
            return;
        this.mUrl = url;
        if (isAdded() && mWebView != null) {
            if (NetworkUtil.checkWifiAndGPRS(getActivity())) {
                mWebView.loadUrl(url);
            } else {
                showErrorView();
            }

            // The listener is set on each call, and its end callback stops the pull-to-refresh
            // spinner.
            mProgressBar.setProgressListener(new WebViewProgressBarWrapper.ProgressListener() {
                @Override
                public void onMaybeFirstFrameShow(String url) {

                }

                @Override
                public void progressEnd() {
                    mSwipeLayout.setRefreshing(false);
                }
            });

        }
    }

    public boolean canGoBack(){
        return  mWebView.canGoBack();
    }
    public void goBack(){
        mWebView.goBack();
    }

    protected WebViewProgressBarWrapper initProgressBar(View layoutView) {
        mProgressView = layoutView.findViewById(R.id.progress_view);
        mProgressBar = new WebViewProgressBarWrapper(getActivity(), mProgressView, layoutView.findViewById(R.id.fl_progressbar));
        return mProgressBar;
    }

    public interface WebViewLoadingClient {
        void onWebViewInited();

        void onPageStart(WebView view, String url);

        void onPageFinish(WebView view, String url);

        boolean interruptShouldOverrideUrlLoading(WebView view, String url);
    }

    protected void hideProgressBar() {
        mProgressBar.setFinishOrInvisible();
    }

    protected void displayProgressBar() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * 出现错误， 显示错误界面
     */
    private void showErrorView() {
        if (mWebView != null) {
            mWebView.setVisibility(View.INVISIBLE);
        }
        if (mErrorPage != null) {
            mErrorPage.display();
        }
    }


    private void refreshWebview(String url) {
        // With no network nothing changes and the error page stays shown. With a network the flag
        // is cleared, and then either the current page is reloaded (empty URL) or the given URL is
        // loaded.
        if (NetworkUtil.checkWifiAndGPRS(getActivity().getApplicationContext())) {
            isNetError = false;
            mErrorPage.hide();
            if (mWebView != null) {
                if (TextUtils.isEmpty(url)) {
                    mWebView.reload();
                } else {
                    mWebView.loadUrl(url);
                }
            }
        }
    }

    public void callJsOnUiTread(final String funcName, final String param) {
        // Lets callers on other threads reach the WebView, because its calls are posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callJs(funcName, param);
            }
        });

    }

    private void callJs(String name, String param) {
        // Builds a javascript: URL: for name show and param 1 it loads javascript:show(1). The
        // param is inserted exactly as written, so string arguments must carry their own quotes.
        mWebView.loadUrl("javascript:" + name + "(" + param + ")");
        Log.d("sumirrowu", "=========== js = " + name);
    }
}
