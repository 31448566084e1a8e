/*
 * Hosts a WebViewFragment that shows the URL passed in the intent, and offers a way into a
 * translated reading page for URLs that NovelTranslator.canTranslate accepts. onCreate reads the
 * URL and extra string, wires the title bar, then gives the fragment a loading client and commits
 * it at once; the client loads the URL once the fragment reports its web view is ready. Each
 * intercepted link sets isShowReaderBtn, and every page start and finish reads that flag to show
 * or hide the reader button and a popup. The popup stops appearing once either of its buttons sets
 * the "trans_show" preference.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.home.WebViewFragment;
import com.evrovan.lightreader.utils.UmengUtils;
import com.evrovan.translator.core.NovelTranslator;

/**
 * 通用 webview Activity
 *
 * */
public class NovelWebViewActivity extends BaseActivity {

    /**
     * Intent extra keys written by goToWebViewActivity and read by both initView and onNewIntent.
     */
    public static final String INTENT_URL = "common.webview..url";
    public static final String INTENT_EXTRA_DATA = "common.webview.extradata";
    
	/**
	 * URL currently requested; initHeader also puts it in the title at creation.
	 */
	private String mUrl;
	
	/**
	 * Set in initFragment; goBack and onNewIntent call it without a null check, so initFragment
	 * must have run first.
	 */
	private WebViewFragment ftWebView;
    /**
     * extra字段的数据
     */
    private String extra;


    /**
     * Starts true, so the first page gets the reader button; interruptShouldOverrideUrlLoading
     * sets it true for a translatable link and false for any other.
     */
    private boolean isShowReaderBtn = true;
    private TextView mGotoNovelReaderBtn;

    /**
     * A null or empty url is passed through as is; onWebViewInited then skips the load.
     */
    public static void goToWebViewActivity(Context context, String url, String extra) {
        Intent intent = new Intent(context, NovelWebViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_EXTRA_DATA, extra);
        context.startActivity(intent);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		
		mUrl = intent.getStringExtra(INTENT_URL);
		extra = intent.getStringExtra(INTENT_EXTRA_DATA);
		
		// The URL and the extra data are taken from the new intent; the title keeps its value
		// from onCreate. ftWebView was assigned in initFragment during onCreate.
		ftWebView.loadUrl(mUrl);
		
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_webview);
		

		
		initView();
	}

    @Override
    protected void onResume() {
        super.onResume();

        BQLogAgent.onEvent("js_6_1_2");
    }

	private void initView() {
		// Both fields must be set before initHeader, which shows mUrl as the title, and before
		// initFragment, whose client loads mUrl.
		mUrl = getIntent().getStringExtra(INTENT_URL);
		extra = getIntent().getStringExtra(INTENT_EXTRA_DATA);
		initHeader();
		initFragment();
	}

	private void initHeader(){

		ImageView imBack = (ImageView) findViewById(R.id.im_title_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_middle);
		imBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				goBack();
				
			}
		});

        // Unlike the back arrow, this closes the screen at once without stepping back through web
        // history.
        ImageView imClose = (ImageView) findViewById(R.id.im_title_close);
        imClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NovelWebViewActivity.this.finish();
            }
        });
		
		tvTitle.setText(mUrl);

        // Only looked up here; checkIsNeedShowNovelReaderButton sets its visibility and click
        // handler and does nothing while this is null.
        mGotoNovelReaderBtn = (TextView) findViewById(R.id.tv_goto_novel_reader);
		
	}
	
	
	private void initFragment(){
		
		try {

			FragmentManager ftManager = getSupportFragmentManager();
			
			// A fragment already held by the manager under this tag (after the activity is
			// recreated) is reused; the loading client below is attached to it as to a new one.
			ftWebView = (WebViewFragment) ftManager.findFragmentByTag(WebViewFragment.class.getName());
			if(ftWebView == null){
				ftWebView = new WebViewFragment();
			}
                // The client is attached before showWebViewFragment commits the fragment.
                ftWebView.setmClient(new WebViewFragment.WebViewLoadingClient() {
                    @Override
                    public void onWebViewInited() {
                        if(!TextUtils.isEmpty(mUrl)) {
                            ftWebView.loadUrl(mUrl);
                        }
                    }

                    @Override
                    public void onPageStart(WebView webview, String url) {
                        //..设置按钮显示
                        checkIsNeedShowNovelReaderButton(webview, url);
                    }

                    @Override
                    public void onPageFinish(WebView webview, String url) {
                        checkIsNeedShowNovelReaderButton(webview, url);
                    }

                    @Override
                    public boolean interruptShouldOverrideUrlLoading(WebView webview, String url) {
                        // The title follows each intercepted link.
                        TextView tvTitle = (TextView) findViewById(R.id.tv_title_middle);
                        tvTitle.setText(url);

                        // True tells the fragment the navigation is handled, because
                        // canOpenWithTransCodeReadMode has already loaded the URL itself; false
                        // leaves the load to the web view and hides the reader button on the
                        // following page events.
                        if(canOpenWithTransCodeReadMode(webview, url)) {
                            return true;

                        } else {
                            isShowReaderBtn = false;
                        }
                        return  false;
                    }

                });

			showWebViewFragment();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


    /**
     * Both popup buttons hide view_popshow and set trans_show to true, which stops
     * checkIsNeedShowNovelReaderButton from posting it again; the listeners are replaced on each
     * call so they use the latest url.
     */
    private void showReadModeDialog(final String url) {
        final View layoutView = findViewById(R.id.view_popshow);
        ImageView imTransShow = (ImageView) findViewById(R.id.im_trans_show);
        ImageView  imPopClose= (ImageView) findViewById(R.id.im_pop_close);

        layoutView.setFocusable(true);
        imTransShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TranslateOnlineHelper.openTranlatorPage(NovelWebViewActivity.this, url, extra, NovelTranslateActivity.FROM_SEARCH);

                NovelLightPreference.getInstance().putBoolean("trans_show", true);
                layoutView.setVisibility(View.GONE);

                BQLogAgent.onEvent("js_6_1_1");
            }
        });

        imPopClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutView.setVisibility(View.GONE);
                NovelLightPreference.getInstance().putBoolean("trans_show", true);
            }
        });
        layoutView.setVisibility(View.VISIBLE);

        BQLogAgent.onEvent("js_6_1_0");

    }

    private void hideReadModeDialog(){
        final View layoutView = findViewById(R.id.view_popshow);
        layoutView.setVisibility(View.GONE);
    }

	/**
	 * executePendingTransactions runs the commit now, so the fragment is attached before
	 * initFragment returns; commitAllowingStateLoss lets the commit proceed even after state has
	 * been saved.
	 */
	private void showWebViewFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftWebView);
		ft.show(ftWebView);
		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}
	


	@Override
	protected boolean onBackKeyDown() {
		
		// goBack returns true only after stepping back in web history; when it returns false it
		// has already called finish and the base handler runs too.
		return goBack() ? true : super.onBackKeyDown();
	}
	

	/**
	 * Returns true after moving back one page; with no history it finishes the activity and
	 * returns false.
	 */
	private boolean goBack() {
		
		boolean flag = true;
		
		if(ftWebView.canGoBack()){
			
			ftWebView.goBack();
			
		}else {
			
			flag = false;
			
			finish();
		}
		return flag;
	}


    /**
     * With isShowReaderBtn true, shows the reader button, which opens the translator page for this
     * url, and schedules the popup while trans_show is unset; otherwise hides both. An empty url
     * makes it a no-op.
     */
    private void checkIsNeedShowNovelReaderButton(final WebView webView, final String url) {
        if(TextUtils.isEmpty(url) || mGotoNovelReaderBtn == null) {
            return;
        }
        if(isShowReaderBtn ) {

            //..判断是否需要弹出阅读模式提示
            boolean isShow = NovelLightPreference.getInstance().getBoolean("trans_show", false);

            if(!isShow) {
                // Called on both page start and page finish, so while the flag is unset one page
                // can post two popups, each 300 ms later. A post shows it only while it is not up
                // and the user has not closed it meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!NovelLightPreference.getInstance().getBoolean("trans_show", false)
                                && findViewById(R.id.view_popshow).getVisibility() != View.VISIBLE) {
                            showReadModeDialog(url);
                        }
                    }
                }, 300);
            }

            // The listener is reset on each call, so a click uses the url from the latest page
            // event.
            mGotoNovelReaderBtn.setVisibility(View.VISIBLE);

            mGotoNovelReaderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BQLogAgent.onEvent("js_6_1_3");
                    TranslateOnlineHelper.openTranlatorPage(NovelWebViewActivity.this, url, extra, NovelTranslateActivity.FROM_SEARCH);


                    UmengUtils.trackCustomEvent(EventIDConsts.TRANS_MODE_BTN_CLICK);
                }
            });

        } else {
            mGotoNovelReaderBtn.setVisibility(View.GONE);

            hideReadModeDialog();
        }


    }

    /**
     * For a translatable url it sets isShowReaderBtn and loads the url into webView directly, so
     * the caller returns true to avoid a second load; any other url returns false with no change
     * here.
     */
    private boolean canOpenWithTransCodeReadMode(WebView webView, String url) {

        boolean result = true;

        if(NovelTranslator.getInstance().canTranslate(url)) {
            isShowReaderBtn = true;
            webView.loadUrl(url);
            result = true;

        } else {
            result = false;
        }


        return result;
    }
}
