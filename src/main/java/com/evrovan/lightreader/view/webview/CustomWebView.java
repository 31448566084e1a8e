/*
 * A WebView subclass that applies a fixed set of settings when built and records the last URL
 * passed to loadUrl. It keeps a loading flag that outside callbacks flip through notifyPageStarted
 * and notifyPageFinished, and it forwards scroll changes to one optional listener. WebView's
 * onPause, onResume, setFindIsUp and notifyFindDialogDismissed are looked up once by reflection
 * into static fields shared by every instance, and the do* wrappers call them only when found.
 * Clients must be installed through the typed setters, because the plain setters throw. The nested
 * view client routes external-app schemes, phone links and email hits before subclasses may
 * intercept or rewrite a URL.
 */
package com.evrovan.lightreader.view.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.base.BaseActivity;
import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class CustomWebView extends WebView {
	
	/**
	 * Also read by both nested static clients for their log lines.
	 */
	private static String TAG = "CustomWebView";
	/**
	 * Holds the constructor's context; tryRefresh passes it to the network check.
	 */
	public Context mContext;

	/**
	 * Never changed by this class itself; it reflects only the last notifyPageStarted or
	 * notifyPageFinished call.
	 */
	private boolean mIsLoading = false;
	
	/**
	 * Filled in initializeOptions, so it stays null in layout-editor mode, where that method is
	 * skipped.
	 */
	private String mSystemDefaultUserAgent;
	// 正在加载的url
	private String mLoadingUrl;
	
	// 记录通过loadUrl加载的url
	private String mLoadedUrl;
	
	/**
	 * Only one listener is kept; setting another replaces it, and null turns forwarding off.
	 */
	private OnScrollChangeListener onScrollChangeListener;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Focus is requested on every touch-down before normal dispatch; an exception from
		// requestFocus is only printed, so the event still reaches super.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 由于该方法有导致FC的风险，所以使用try/catch
			try{
				requestFocus();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public CustomWebView(Context context) {
		this(context, null);
	}

	/**
	 * initializeOptions is skipped in the layout editor, but loadMethods runs either way and does
	 * real work only for the first view built in the process.
	 */
	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (!isInEditMode()) {
			initializeOptions(this.getSettings());
		}
		loadMethods();
	}
	
	public interface OnScrollChangeListener {
		void onScrollChange(int l, int t, int oldl, int oldt);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener sees the new and old offsets before the superclass handles the change.
		if (onScrollChangeListener != null) {
			onScrollChangeListener.onScrollChange(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	protected void initializeOptions(WebSettings settings) {
		// All settings share one try block, so a Throwable from any setter skips every setting
		// after it while the view stays usable.
		try {
			settings.setJavaScriptEnabled(true);
			// 允许JS自动打开窗口
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setSaveFormData(true);
			// These three settings are applied only below API 18, and the default zoom only below
			// API 19.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				settings.setSavePassword(true);
				// 设置加载渲染优先级
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				// 开启浏览器插件模式
				settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
			}
			// 网页缩放大小
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// setup the full screen zoom level
				settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}

			settings.setSupportMultipleWindows(false);
			// Read after the settings above have been applied, before anything here changes the
			// agent string.
			mSystemDefaultUserAgent = settings.getUserAgentString();

			// 接受cookie
			CookieManager.getInstance().setAcceptCookie(true);

			// When this device check is true, pinch zoom and both sets of zoom controls are turned
			// off; otherwise only zoom support is enabled and the control settings keep their
			// defaults.
			if(DeviceUtil.isColorOS()){
				// 对于双指放大缩小， OPPO 的初始页面设置大比例使得双指动作无效。所以禁止双指放大缩小。
				settings.setSupportZoom(false);
				settings.setBuiltInZoomControls(false);
				settings.setDisplayZoomControls(false);
			} else {
				settings.setSupportZoom(true); // 支持缩放
			}

			this.setLongClickable(true);
			this.setScrollbarFadingEnabled(true);
			this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			this.setDrawingCacheEnabled(true);

			// 禁止overscroll
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				setOverScrollMode(WebView.OVER_SCROLL_NEVER);

			// 使用默认的cache模式
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// 增加dom storage支持
			settings.setDomStorageEnabled(true);
			
			// 允许加载本地文件
			settings.setAllowFileAccess(true);

			// Mixed content is only configured on API 21 and up, where the setting exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// 允许混合内容
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记录加载的url
	 */
	@Override
	public void loadUrl(String url) {
		try
		{
			// A null or empty URL is ignored and mLoadedUrl is left unchanged. The URL is stored
			// before super.loadUrl, so it is kept even if that call throws. URLs that
			// CustomWebViewClient rewrites also come through here.
			if(!TextUtils.isEmpty(url))
			{
				this.mLoadedUrl = url;
				super.loadUrl(url);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 记录加载的url
	 */
	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
	{
		try
		{
			if(!TextUtils.isEmpty(url))
			{
				// Same rule as the one-argument overload: an empty URL changes nothing, and the
				// headers are passed through untouched.
				this.mLoadedUrl = url;
				super.loadUrl(url, additionalHttpHeaders);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 在onPageStarted()中执行
	 */
	public void notifyPageStarted() {
		// There is no counting, so overlapping start and finish calls simply overwrite each other
		// and the last one wins.
		mIsLoading = true;
	}
	
	/**
	 * 在onPageFinished()中执行
	 */
	public void notifyPageFinished() {
		mIsLoading = false;
	}
	
	/**
	 * 判断webview是否在加载状态中.
	 */
	public boolean isLoading() {
		return mIsLoading;
	}
	
	/**
	 * 获取当前loaded的url
	 */
	public String  getLoadedUrl() {
		return mLoadedUrl;
	}
	
	/**
	 * 重置mLoadedUrl
	 */
	public void resetLoadedUrl() {
		// After this, getLoadedUrl returns null until the next non-empty loadUrl.
		mLoadedUrl = null;
	}

	public void setOnScrollChangeListener(OnScrollChangeListener onWebViewScrollChangeListener) {
		this.onScrollChangeListener = onWebViewScrollChangeListener;
	}

	/**
	 * These fields are static, so the lookups are done once for the first view constructed; later
	 * views reuse the same Method objects.
	 */
	private static boolean mBoMethodsLoaded = false;

	private static Method mOnPauseMethod = null;

	private static Method mOnResumeMethod = null;

	private static Method mSetFindIsUp = null;

	private static Method mNotifyFindDialogDismissed = null;

	/**
	 * Does nothing when the lookup failed. The three reflection exceptions are logged only when
	 * logging is on, and any other exception is dropped without a log.
	 */
	public void doOnPause() {
		if (mOnPauseMethod != null) {
			try {
				mOnPauseMethod.invoke(this);
			}
			catch (IllegalArgumentException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnPause(): " + e.getMessage());
				}
			}
			catch (IllegalAccessException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnPause(): " + e.getMessage());
				}
			}
			catch (InvocationTargetException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnPause(): " + e.getMessage());
				}
			}
			catch (Exception e) {

			}
		}
	}

	public void doOnResume() {
		if (mOnResumeMethod != null) {
			try {
				mOnResumeMethod.invoke(this);
			}
			catch (IllegalArgumentException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnResume(): " + e.getMessage());
				}
			}
			catch (IllegalAccessException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnResume(): " + e.getMessage());
				}
			}
			catch (InvocationTargetException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doOnResume(): " + e.getMessage());
				}
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * The boolean is boxed for invoke, which matches the primitive boolean parameter type used in
	 * the lookup.
	 */
	public void doSetFindIsUp(boolean value) {
		if (mSetFindIsUp != null) {
			try {
				mSetFindIsUp.invoke(this, value);
			}
			catch (IllegalArgumentException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doSetFindIsUp(): " + e.getMessage());
				}
			}
			catch (IllegalAccessException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doSetFindIsUp(): " + e.getMessage());
				}
			}
			catch (InvocationTargetException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doSetFindIsUp(): " + e.getMessage());
				}
			}
			catch (Exception e) {

			}
		}
	}

	public void doNotifyFindDialogDismissed() {
		if (mNotifyFindDialogDismissed != null) {
			try {
				mNotifyFindDialogDismissed.invoke(this);
			}
			catch (IllegalArgumentException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
				}
			}
			catch (IllegalAccessException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
				}
			}
			catch (InvocationTargetException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
				}
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * The two lookups sit in separate try blocks, so failing to find the find-dialog methods does
	 * not clear the pause and resume methods. The flag is set even after a failure, so the lookup
	 * is never retried.
	 */
	private void loadMethods() {
		if (mBoMethodsLoaded == false) {
			try {
				// getMethod finds only public methods, declared or inherited.
				mOnPauseMethod = WebView.class.getMethod("onPause");
				mOnResumeMethod = WebView.class.getMethod("onResume");
			}
			catch (SecurityException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "loadMethods(): " + e.getMessage());
				}
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			}
			catch (NoSuchMethodException e) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.e(TAG, "loadMethods(): " + e.getMessage());
				}
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			}
			try {
				mSetFindIsUp = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
				mNotifyFindDialogDismissed = WebView.class.getMethod("notifyFindDialogDismissed");
			}
			catch (Exception e) {
				// 系统WebView没有这两个方法时，对应的辅助方法不做任何事
				mSetFindIsUp = null;
				mNotifyFindDialogDismissed = null;
			}
			mBoMethodsLoaded = true;
		}
	}

	/**
	 * 设置页面正在加载的url
	 * @param url
	 */
	public void setLoadingUrl(String url) {
		// An empty URL is ignored, and there is no method that clears this field.
		if (!TextUtils.isEmpty(url)) {
			this.mLoadingUrl = url;
		}
	}

	/**
	 * 获取页面正在加载的url
	 * @return
	 */
	public String getLoadingUrl() {
		return this.mLoadingUrl;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * Returns whether a back step was started; when there is no history, the view is left as it
	 * is.
	 */
	public boolean tryGoBack() {
		if (!this.canGoBack()) {
			return false;
		}
		this.goBack();
		return true;
	}

	protected void printWebViewBackListIfDebug() {
		printWebViewBackListIfDebug("");
	}
	
	/**
	 * A null tag becomes " : " and "list" becomes "list : ". Each entry in the copied history,
	 * from index 0, is then logged after the current index and the size.
	 */
	public void printWebViewBackListIfDebug(String tag) {
		if (Consts.DEBUG) {
			if (tag == null) {
				tag = " : ";
			} else {
				tag += " : ";
			}
			
			WebBackForwardList curWebBackForwardList = this.copyBackForwardList();
			if (curWebBackForwardList != null) {
				LoggerInternal.d(tag + "current index = : " + curWebBackForwardList.getCurrentIndex());
				int listSize = curWebBackForwardList.getSize();
				LoggerInternal.d(tag + "CustomWebView history list size : " + listSize);
				for (int i = 0; i < listSize; i++) {
					String hisUrl = curWebBackForwardList.getItemAtIndex(i).getUrl();
					LoggerInternal.d(tag + "CustomWebView history list item url : " + hisUrl);
				}
			}
		}
	}

	// 必须通过setCustomWebViewClient()设置
	@Override
	@Deprecated
	public void setWebViewClient(WebViewClient client) {
		// Throwing here forces callers to use the typed setter, so installed clients are always
		// the custom subclasses.
		throw new RuntimeException("请调用setCustomWebViewClient()");
	}

	public void setCustomWebViewClient(CustomWebViewClient client) {
		super.setWebViewClient(client);
	}

	@Override
	@Deprecated
	public void setWebChromeClient(WebChromeClient client) {
		throw new RuntimeException("请调用setCustomWebChromeClient()");
	}

	public void setCustomWebChromeClient(CustomWebChromeClient client) {
		super.setWebChromeClient(client);
	}

	/**
	 * Returns false only when the network check fails. An exception from logging, the check or
	 * reload is printed, and true is still returned.
	 */
	public boolean tryRefresh() {
		try {
			if (Consts.DEBUG) {
				LoggerInternal.d(TAG, "tryRefresh. loadedUrl : " + getLoadedUrl());
				LoggerInternal.d(TAG, "tryRefresh. OriginalUrl : " + this.getOriginalUrl());
				LoggerInternal.d(TAG, "tryRefresh. url : " + this.getUrl());
			}

			if (!NetworkUtil.checkWifiAndGPRS(mContext)) {
				return false;
			}

			this.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Same as tryRefresh, but a failed network check also shows the no-network toast before
	 * returning false.
	 */
	public boolean tryRefreshWithToast() {
		try {
			if (Consts.DEBUG) {
				LoggerInternal.d(TAG, "tryRefresh. loadedUrl : " + getLoadedUrl());
				LoggerInternal.d(TAG, "tryRefresh. OriginalUrl : " + this.getOriginalUrl());
				LoggerInternal.d(TAG, "tryRefresh. url : " + this.getUrl());
			}

			if (!NetworkUtil.checkWifiAndGPRS(mContext)) {
				ToastUtil.showShort(getContext(), R.string.no_network_alert);
				return false;
			}

			this.reload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void reload() {
		super.reload();
	}
	
	public static class CustomWebChromeClient extends WebChromeClient {
		protected BaseActivity mActivity;
		// 进度条控件
		private WebViewProgressBarWrapper mProgressBar;
		/**
		 * False unless the three-argument constructor is used; both shorter constructors pass
		 * false.
		 */
		private boolean mCheckGeoPermission;

		public CustomWebChromeClient(BaseActivity activity) {
			this(activity, null);
		}

		public CustomWebChromeClient(BaseActivity activity, WebViewProgressBarWrapper progressBar) {
			this(activity, progressBar, false);
		}

		public CustomWebChromeClient(BaseActivity activity, WebViewProgressBarWrapper progressBar, boolean checkGeoPermission) {
			mActivity = activity;
			mProgressBar = progressBar;
			mCheckGeoPermission = checkGeoPermission;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 防止null pointer
			if (mProgressBar != null) {
				// The window progress feature uses a 0–10000 range, so page progress 45 becomes
				// 4500. The activity is only touched when a progress bar was given.
				mActivity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
				if (Consts.DEBUG) {
					LoggerInternal.d(TAG, "onProgressChanged, progress/url = " + newProgress + "/" + view.getUrl());
				}
				
				mProgressBar.setProgress(newProgress, view.getUrl());
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return CustomJsWebChromeHandler.onJsAlert(mActivity, view, url, message, result);
		}
		
		@Override
		public boolean onJsConfirm(WebView view, String url,
				String message, JsResult result) {
			return CustomJsWebChromeHandler.onJsConfirm(mActivity, view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// The checks run in this order, so a message containing both "setEnhance" and "speak"
			// is cancelled. Any other message goes to CustomJsWebChromeHandler.
			if (message.contains("setEnhance")) {
				// ignore
				result.cancel();
				return true;
			}

			if (message.contains("speak")) {
				// When the view is a CustomWebView, this goes through the overridden loadUrl and
				// replaces mLoadedUrl with this javascript: string.
				view.loadUrl("javascript:bobaoCallback(1)");
				result.confirm();
				return true;
			}

			return CustomJsWebChromeHandler.onJsPrompt(mActivity, view, url, message, defaultValue, result);
		}

		public void onSelectionStart(WebView view) {
		} 

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			//防止一有geo调用就显示弹窗，mCheckGeoPermission变量默认false
			if(mCheckGeoPermission){
				showLocalRemindPopupWindow(origin, new GeoListener() {

					@Override
					public void onSharedLocation() {
						callback.invoke(origin, true, false);
					}

					@Override
					public void onRefused() {
						callback.invoke(origin, false, false);
					}

				});}
			}

		// 不弹窗，直接同意分享地理位置
		private void showLocalRemindPopupWindow(String origin, GeoListener callback) {
			// Calls onSharedLocation at once, which invokes the callback with allow true and
			// retain false, so the grant is not remembered for later requests.
			if(callback != null)
				callback.onSharedLocation();
		}

		interface GeoListener{
			void onSharedLocation();
			void onRefused();
		}
	}
	
	/**
	 * 定制的WebViewClient，主要是对于网页特定协议的地址，CustomWebViewClient会
	 * 做统一的处理
	 *
	 */
	public static abstract class CustomWebViewClient extends WebViewClient {

		/**
		 * Passes every request through to the default behaviour; subclasses can override it to
		 * return their own response.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书错误不直接放行，交给子类处理；子类未处理时取消加载
			if (!interruptReceivedSslError(view, handler, error)) {
				handler.cancel();
			}
		}

		protected boolean interruptReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			return false;
		}

		/**
		 * 处理外部APP、电话等特定协议的地址，其余交给子类处理
		 * */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// The steps run in a fixed order: external app, wtai phone links, phone hit, tel: URL,
			// email hit, the CustomWebView type check, the subclass interrupt hook, and finally
			// the rewrite.
			if (LoggerInternal.isShowLog()) {
				LoggerInternal.d(CustomWebView.TAG, "url : " + url);
			}

			// 处理微信/支付宝等调起外部APP的场景，根据URI Scheme（e.g weixin://）
			if (WebViewUtils.needOpenExternalApp(url)) {
				// If no app could be started, the URL falls through to the later checks instead of
				// being consumed.
				if (openExternalApp(webView.getContext(), url)) {
					return true;
				}
			}

			// Stays -1 when there is no hit test result, so neither hit-type branch can match.
			int hitType = -1;
			if (webView.getHitTestResult() != null) {
				hitType = webView.getHitTestResult().getType();
			}

			if (Consts.DEBUG) {
				LoggerInternal.d(CustomWebView.TAG, "hitType : " + hitType);
			}
			if (url.contains("wtai://wp/mc;")) {
				// wtai格式的拨打电话超链接
				String newUrl = url.replace("wtai://wp/mc;", "").trim();
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + newUrl));
				webView.getContext().startActivity(phoneIntent);

				return true;
			} else if (hitType == WebView.HitTestResult.PHONE_TYPE) {
				// 点击的是电话号码
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				webView.getContext().startActivity(phoneIntent);

				return true;
			} else if (url.startsWith("tel:")) {
				// tel:协议的电话
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				webView.getContext().startActivity(phoneIntent);
				return true;

			} else if (hitType == WebView.HitTestResult.EMAIL_TYPE) {
				// 邮件地址不加载
				return true;
			}

			// This check comes after the phone and app branches, so those work with any WebView,
			// but the subclass hooks below require a CustomWebView.
			if (!(webView instanceof CustomWebView)) {
				throw new RuntimeException("CustomWebViewClient只能用于CustomWebView及其子类");
			}

			if (interruptShouldOverrideUrlLoading(webView, url)) {
				return true;
			}

			// The hook must return non-null. If it returns the same string, false lets the WebView
			// load the URL itself; a different string is loaded through webView.loadUrl, which
			// records it as mLoadedUrl.
			String resultUrl = handleShouldOverrideUrl(webView, url);

			if (resultUrl.equals(url)) {
				return false;
			} else {
				webView.loadUrl(resultUrl);
				return true;
			}
		}

		protected boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}

		protected String handleShouldOverrideUrl(WebView view, String url) {
			return url;
		}

		/**
		 * 将intent://地址转换为其scheme参数对应的地址
		 */
		protected final String processScheme(String str) {
			String schemeStr = "scheme=";
			String intentStr = "intent://";
			if (null != str && str.startsWith(intentStr)) {
				int start = str.indexOf(schemeStr);
				int end = str.indexOf(";", start);
				// When "scheme=" or a following ";" is missing, indexOf gives -1 and the string is
				// returned unchanged.
				if (start > 0 && end > 0) {
					String scheme = str.substring(schemeStr.length() + start, end);
					str = str.replace(intentStr, scheme + "://");
				}
			}

			return str;
		}

		/**
		 * 打开外部App是否是安全的应用。
		 * @param uri 调起APP目标的Uri
		 */
		protected final boolean isFriendlyApp(Uri uri) {
			return true;
		}


		/**
		 * 根据URI Scheme打开外部应用（e.g weixin://）
		 * @param context Context
		 * @param url 目标URI
		 * @return true 成功打开第三方APP，false 未打开或打开失败
		 */
		protected boolean openExternalApp(Context context, String url) {
			// Stays false unless startActivity returns normally.
			boolean result = false;

			// Any Throwable, such as no activity handling the scheme, is logged only when logging
			// is on, and the method returns false so routing continues.
			try {
				if (!TextUtils.isEmpty(url)) {
					Uri uri = Uri.parse(processScheme(url));

					if (isFriendlyApp(uri)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						context.startActivity(intent);

						result = true;
					}
				}
			} catch (Throwable t) {
				if (LoggerInternal.isShowLog()) {
					LoggerInternal.w("openExternalApp 打开程序失败 : " + t.getMessage());
				}
			}

			return result;
		}
	}

}
