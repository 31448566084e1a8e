/*
 * Hosts a web page under a pluggable title bar, with a progress bar and an error page in the same
 * layout. Launchers put the start URL, a title-bar bean and flags into intent extras. onCreate
 * reads them through processIntent, builds the title bar, progress bar, error page and web view in
 * that order, then loads the URL; onNewIntent repeats only the read-and-load step. The nested web
 * view client and chrome client report page start, finish, title and load errors back to the
 * activity, which toggles the progress view and error page and calls empty hooks that subclasses
 * override.
 */
package com.evrovan.lightreader.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.base.BaseIntentBuilder;
import com.evrovan.lightreader.base.ErrorPage;
import com.evrovan.lightreader.base.JSInvoker;
import com.evrovan.lightreader.utils.ThirdPartyAppUtils;
import com.evrovan.lightreader.view.titlebar.TitleBar;
import com.evrovan.lightreader.view.titlebar.TitleBarBean;
import com.evrovan.lightreader.view.webview.BrowserTitleBarWebView;
import com.evrovan.lightreader.view.webview.CustomWebView;
import com.evrovan.lightreader.view.webview.WebViewProgressBarWrapper;
import com.evrovan.lightreader.view.webview.WebViewUtils;
import com.taltevel.common.util.LoggerInternal;

/**
 * Subclasses fix the bean type D, the extra type P and the title bar type T, and must supply the
 * title bar through initTitleBar(FrameLayout); every other step has an overridable default.
 */
@SuppressLint("NewApi")
public abstract class TitleBarWebViewActivity<D extends TitleBarBean, P, T extends TitleBar<D, P>> extends
BaseActivity {
	/**
	 * Extra keys shared by IntentBuilder, the static launchers and processIntent; within this
	 * class only KEY_TITLE_BAR_BEAN and KEY_ORIGINAL_URL are read back.
	 */
	public final static String KEY_TITLE_BAR_BEAN = "TitleBarBean";
    public static final String KEY_FROM = "from";
    public final static String KEY_ORIGINAL_URL = "mOriginalUrl";
	protected static final String KEY_AUTO_SHOW_SHARE_DLG = "KEY_AUTO_SHOW_SHARE_DLG";
	protected static final String KEY_DOWNLOAD_URL = "KEY_DOWNLOAD_URL";
	public static final String KEY_SEARCH_URL = "searchUrl";
	public static final  String KEY_IS_SHOW_WEB_TITLE = "isShowWebTitle";
	public static final String KEY_BACK_TO_LBS = "isBackToLBS";

	protected T mTitleBar;
    protected WebViewProgressBarWrapper mProgressBar;
    protected BrowserTitleBarWebView mWebView;
    protected View progressView;
    protected ErrorPage errPage;
    
    /**
     * beanIntent keeps the last non-null bean read from an intent; beanInit is the bean actually
     * given to the title bar, which by default is beanIntent.
     */
    protected D beanInit, beanIntent;
    /**
     * Replaced only by a non-empty URL from an intent, so a later intent without a URL reloads the
     * previous page.
     */
    protected String mOriginalUrl = "";
    
    protected FrameLayout errPageContainer, webviewContainer;

    /**
     * Collects launch options and writes all of them into one Bundle under the KEY_ constants;
     * unset fields go in as null, false or 0.
     */
    public static class IntentBuilder extends BaseIntentBuilder {

        private Class<? extends TitleBarWebViewActivity> targetActivity;

        private boolean autoShowShareDlg;

        private String url;

        private String searchUrl;

        private TitleBarBean titleBarBean;

        private int enterAnim, exitAnim;

        private String downloadUrl;

        private boolean isShowWebTitle;
        private boolean isBackToLBS;
        private int from;

        public IntentBuilder setTargetActivity(Class<? extends TitleBarWebViewActivity> targetActivity) {
            this.targetActivity = targetActivity;
            return this;
        }

        public IntentBuilder setAutoShowShareDlg(boolean autoShowShareDlg) {
            this.autoShowShareDlg = autoShowShareDlg;
            return this;
        }

        public IntentBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public IntentBuilder setSearchUrl(String searchUrl) {
            this.searchUrl = searchUrl;
            return this;
        }

        public IntentBuilder setTitleBarBean(TitleBarBean titleBarBean) {
            this.titleBarBean = titleBarBean;
            return this;
        }

        public IntentBuilder setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public IntentBuilder setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public IntentBuilder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }


        public IntentBuilder setShowWebTitle(boolean showWebTitle) {
            isShowWebTitle = showWebTitle;
            return this;
        }

        public IntentBuilder setIsBackToLBS(boolean backToLBS){
            isBackToLBS = backToLBS;
            return this;
        }

        public IntentBuilder setFrom(int from) {
            this.from = from;
            return this;
        }

        @Override
        protected Intent constructIntent(Context context) {
            // targetActivity becomes the component of the Intent, so it should be set before the
            // builder runs.
            Intent intent = new Intent(context, targetActivity);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ORIGINAL_URL, url);
            bundle.putString(KEY_SEARCH_URL, searchUrl);
            bundle.putString(KEY_DOWNLOAD_URL, downloadUrl);
            bundle.putBoolean(KEY_AUTO_SHOW_SHARE_DLG, autoShowShareDlg);
            bundle.putParcelable(KEY_TITLE_BAR_BEAN, titleBarBean);
            bundle.putBoolean(KEY_IS_SHOW_WEB_TITLE, isShowWebTitle);
            bundle.putBoolean(KEY_BACK_TO_LBS, isBackToLBS);
            bundle.putInt(KEY_FROM, from);
            intent.putExtras(bundle);
            return intent;
        }

        @Override
        protected void startAct(Context context, Intent intent) {
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
            }
        }
    }

	/**
	 * Created in onCreate only after init returns, so it is still null inside init and in anything
	 * init calls.
	 */
	protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain fl_titlebar_container, progress_view, fl_progressbar,
        // fl_webview_container and fl_errpage_container, which the init steps look up by id.
        setContentView(getContentView());
        
        init();

        handler = new Handler();
        
        // If no URL extra was found this loads the initial empty string.
        loadUrl(mOriginalUrl);
    }
    
    protected int getContentView(){
    	return R.layout.activity_custom_webview;
    	
    }
    
    /**
     * The order matters: initTitleBarData returns beanIntent, so processIntent comes first;
     * initWebView passes mProgressBar to the chrome client and adds errPage's view, so both must
     * exist before it.
     */
    protected void init(){
    	processIntent(getIntent());
    	initTitleBar();
    	mProgressBar = initProgressBar();
    	errPage = initErrorPage();
    	initWebView();
    }

	@Override
    public void onNewIntent(Intent intent) {
        processIntent(intent);
        loadUrl(mOriginalUrl);
    }

	protected void processIntent(Intent intent) {
        // Each value is read first as a direct extra and then from the extras Bundle; a null bean
        // or empty URL leaves the previous field value unchanged.
        Bundle bundle = intent.getExtras();

        D bean = intent.getParcelableExtra(KEY_TITLE_BAR_BEAN);
        if (null == bean && bundle != null) {
            bean = bundle.getParcelable(KEY_TITLE_BAR_BEAN);
        }
        if (null != bean) {
            beanIntent = bean;
        }

        String originalUrl = intent.getStringExtra(KEY_ORIGINAL_URL);
		if (TextUtils.isEmpty(originalUrl) && bundle != null) {
            originalUrl = bundle.getString(KEY_ORIGINAL_URL);
        }
		if (!TextUtils.isEmpty(originalUrl)) {
            mOriginalUrl = originalUrl;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		WebViewUtils.onPause(mWebView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebViewUtils.onResume(mWebView);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewUtils.onDestroy(mWebView);
    }

	/**
	 * The container is cleared first so the new title bar is its only child; data is set only when
	 * the subclass returns a non-null title bar.
	 */
	private void initTitleBar() {
		FrameLayout titlebarContainer = (FrameLayout) findViewById(R.id.fl_titlebar_container);
		titlebarContainer.removeAllViews();
		mTitleBar = initTitleBar(titlebarContainer);
		if (null != mTitleBar) {
			beanInit = initTitleBarData();
			mTitleBar.setData(beanInit);
		}
	}

	protected abstract T initTitleBar(FrameLayout titlebarContainer);

	protected D initTitleBarData() {
		return beanIntent;
	}
	
	/**
	 * Assigns mProgressBar and progressView itself; progressView is what hideProgressBar and
	 * displayProgressBar toggle.
	 */
	protected WebViewProgressBarWrapper initProgressBar(){
		mProgressBar = new WebViewProgressBarWrapper(this, R.id.progress_view, R.id.fl_progressbar);
		progressView = findViewById(R.id.progress_view);
		return mProgressBar;
	}
	
	protected void initWebView(){
		mWebView = new BrowserTitleBarWebView(this);
        mWebView.setCustomWebViewClient(initWebViewClient());
        mWebView.setCustomWebChromeClient(initWebChromeClient());

		// Exposes a JSInvoker instance to page JavaScript under the global name JSInvoker.
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView), "JSInvoker");
        webviewContainer = (FrameLayout) findViewById(R.id.fl_webview_container);
        webviewContainer.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webviewContainer.addView(mWebView, params);

        errPageContainer = (FrameLayout)findViewById(R.id.fl_errpage_container);
        // The error page view is added and hidden right away, staying hidden until onReceivedError
        // displays it.
        errPageContainer.addView(errPage.getmContentView(), params);
        errPage.hide();        	
	}

	public BaseWebViewClient initWebViewClient() {
		return new BaseWebViewClient();
	}

	public TitleBarWebChromeClient initWebChromeClient() {
		return new TitleBarWebChromeClient(this, mProgressBar, true);
	}

	/**
	 * Hook called after a back press with true when the web view moved back in its history and
	 * false when it could not.
	 */
	protected void onWebViewGoBack(boolean handled){
	}

    @Override
    protected boolean onBackKeyDown() {
    	if(!mWebView.tryGoBack()){
			onWebViewGoBack(false);
		} else {
			onWebViewGoBack(true);
		}
		errPage.hide();
    	return true;
    }

    public void hideTitleBar() {
    	mTitleBar.hide();
    }
    
    public void displayTitleBar(){
    	mTitleBar.display();
    }

	public void onPageFinishedCallBack(WebView view, String url) {

	}

	public void onReceivedErrorCallBack() {
		
	}

	/**
	 * Returning true makes the client report the URL as intercepted and skip the built-in scheme
	 * handling.
	 */
	public boolean interruptShouldOverrideUrlLoadingCallback(WebView view, String url){
		return false;
	}

	protected class BaseWebViewClient extends CustomWebView.CustomWebViewClient {

        @Override
        public boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
        	LoggerInternal.d(TAG, "shouldOverrideUrlLoading(" + url + ")");
            boolean intercept = true;
            try {
            	if(interruptShouldOverrideUrlLoadingCallback(view, url)){
            		return true;
            	}

                // external schemes are swallowed, app-specific schemes handled here
                if (url.startsWith("vnd.") || url.startsWith("rtsp://") || url.startsWith("itms://")
                        || url.startsWith("itpc://")) {
                } else if (url.equals("sogousearch://startNetworkSetting")) {
                    ThirdPartyAppUtils.openNetworkSetting(TitleBarWebViewActivity.this);
                } else if (url.equals("sogousearch://refreshPage")) {
                    refreshWebView();
                } else {
                    intercept = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return intercept;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        	LoggerInternal.d(TAG, "onReceivedError");
        	mProgressBar.setFinishOrInvisible();
        	errPage.display();
        	onReceivedErrorCallBack();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	LoggerInternal.d(TAG, "onPageStarted(" + url + ")");
        	mWebView.setUrlCurr(url);
        	if (!isDisplayProgressBarUrl(view.getUrl())) {
        		hideProgressBar();
        	} else {
        		displayProgressBar();
        	}
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	LoggerInternal.d(TAG, "onPageFinished(" + url + ")");
        	mWebView.setUrlCurr(url);
        	mWebView.setCustomTitle(url, mWebView.getTitle());
        	onPageFinishedCallBack(view, url);
        }
    }
	
	protected boolean isDisplayProgressBarUrl(String url) {
		return true;
	}
	
	/**
	 * Every load, first or after a new intent, goes through here, so subclasses can override it to
	 * rewrite or block URLs.
	 */
	protected void loadUrl(String url) {
		LoggerInternal.d(TAG, "loadUrl(" + url + ")");
		mWebView.loadUrl(url);
	}

	/**
	 * The error page is hidden only when tryRefresh reports true; otherwise it stays visible.
	 */
	protected void refreshWebView() {
		if(mWebView.tryRefresh()){
			errPage.hide();
		}
	}

	protected ErrorPage initErrorPage() {
		// The error page's refresh action goes through refreshWebView, so it follows the same hide
		// rule.
		errPage = new ErrorPage(this, null, new ErrorPage.OnRefreshListenner() {
			@Override
			public void onRefresh() {
				refreshWebView();
			}
		});
    	return errPage;
    }

	/**
	 * initWebChromeClient builds it with requestGeoLocation set to true.
	 */
	protected class TitleBarWebChromeClient extends CustomWebView.CustomWebChromeClient {

		public TitleBarWebChromeClient(BaseActivity activity, WebViewProgressBarWrapper progressbar) {
			super(activity, progressbar);
		}

		public TitleBarWebChromeClient(BaseActivity activity, WebViewProgressBarWrapper progressbar,
				boolean requestGeoLocation) {
			super(activity, progressbar, requestGeoLocation);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			LoggerInternal.d(TAG, "onReceivedTitle("+title+")");
        	// Pairs the title with mWebView.getUrl(), the web view's current URL, not a URL passed
        	// by the callback.
        	mWebView.setCustomTitle(mWebView.getUrl(), title);
		}
		
	}
	
	protected void hideProgressBar(){
		progressView.setVisibility(View.INVISIBLE);
	}
	
	protected void displayProgressBar(){
		progressView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each shorter overload fills defaults (0 animations, null search URL, null bean) and ends in
	 * the seven-argument version.
	 */
	public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> targetActivity, String url) {
		gotoTitleBarWebViewActivity(context, targetActivity, url, 0, 0);
	}

	public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> targetActivity, String url, int enter, int exit) {
		gotoTitleBarWebViewActivity(context, targetActivity, url, null, enter, exit);
	}

	public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> targetActivity, String url, String search) {
		gotoTitleBarWebViewActivity(context, targetActivity, url, search, 0, 0);
	}

	public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> targetActivity, String url, String search, int enter, int exit) {
		gotoTitleBarWebViewActivity(context, targetActivity, url, search, null, enter, exit);
	}

	/**
	 * Writes only the URL, search URL and bean, so the other keys are absent and read as their
	 * defaults.
	 */
	public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> targetActivity, String url, String search, TitleBarBean bean, int enter, int exit) {
		Intent intent = new Intent(context, targetActivity);
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ORIGINAL_URL, url);
		bundle.putString(KEY_SEARCH_URL, search);
    	bundle.putParcelable(KEY_TITLE_BAR_BEAN, bean);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if(context instanceof Activity){
            ((Activity)context).overridePendingTransition(enter, exit);
        }
	}
}
