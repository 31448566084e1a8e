/*
 * Shows a book detail page in a WebViewFragment. The title bar sits transparent over the page and
 * turns solid white once the user scrolls down. onCreate makes the status bar transparent, then
 * sets up the fragment before the title bar. The fragment is committed first and its loading
 * client attached afterwards. When the web view reports it is ready, the intent's url is loaded
 * and a scroll listener drives the title bar's look. Each onResume asks the page, through a
 * JavaScript call, to refresh itself.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.base.statusbar.StatusBarUtil;
import com.evrovan.lightreader.home.WebViewFragment;
import com.evrovan.lightreader.view.webview.CustomWebView;

public class NovelDetailActivity extends BaseActivity {

    public static final String INTENT_TITLE = "jump.title";
    public static final String JUMP_URL = "jump.url";
    private WebViewFragment ftWebView;
    /**
     * initFragment replaces this initial value with the intent's url extra, which may be null,
     * before initTitle or the web view reads it.
     */
    private String mUrl = "http://reader.example/abs/android/v3/detail?bkey=BOOK_KEY_PLACEHOLDER&s=&cuuid=CUUID_PLACEHOLDER&ppid=PPID_PLACEHOLDER@visitor.example&token=TOKEN_PLACEHOLDER&eid=9999&versioncode=3900&cli=0&gender=1&uuid=UUID_PLACEHOLDER&imsi=IMSI_PLACEHOLDER&cpu=&mac=02%3A00%3A00%3A00%3A00%3A00";
    private LinearLayout mRlTitleBar;
    private TextView mLinkTv;
    private ImageView mBackBtn;

    public static void goToDetailActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, NovelDetailActivity.class);
        intent.putExtra(JUMP_URL, url);
        intent.putExtra(INTENT_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_detail);
        StatusBarUtil.setTransparentForImageViewInFragment(this, null);
        initView();
    }

    private void initView() {
        // The order matters: initFragment sets mUrl from the intent, and initTitle then uses mUrl
        // as the fallback header text.
        initFragment();
        initTitle();
    }

    private void initTitle() {
        mRlTitleBar = (LinearLayout) findViewById(R.id.ll_topic_title);
        mBackBtn = (ImageView) findViewById(R.id.im_topic_back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NovelDetailActivity.this.finish();
            }
        });
        mLinkTv = (TextView)findViewById(R.id.tv_topic_link);
        String title = getIntent().getStringExtra(INTENT_TITLE);
        mLinkTv.setText(TextUtils.isEmpty(title) ? mUrl : title);

        // The spacer view is removed below API 19 (KitKat) and stays visible from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View blankView = findViewById(R.id.view_topic_blank);
            blankView.setVisibility(View.GONE);
        }
    }

    private void initFragment() {
        try {
            FragmentManager ftManager = getSupportFragmentManager();
            ftWebView = (WebViewFragment) ftManager.findFragmentByTag(WebViewFragment.class.getName());
            if (ftWebView == null) {
                ftWebView = new WebViewFragment();
            }

            // A missing extra leaves mUrl null; both the title fallback and the empty check before
            // loading handle that.
            mUrl = getIntent().getStringExtra(JUMP_URL);

            showWebViewFragment();
            ftWebView.setmClient(new WebViewFragment.WebViewLoadingClient() {
                @Override
                public void onPageStart(WebView view, String url) {

                }

                @Override
                public void onPageFinish(WebView view, String url) {

                }

                @Override
                public void onWebViewInited() {
                    if (!TextUtils.isEmpty(mUrl)) {
                        ftWebView.loadUrl(mUrl);
                    }
                    // The listener is attached only once the web view exists. Every scroll event
                    // restyles the bar, even when its state is unchanged: t = 50 keeps it
                    // transparent and t = 51 turns it solid.
                    ftWebView.setOnScrollChangeListener(new CustomWebView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(int l, int t, int oldX, int oldY) {
                            // Title bar turns opaque once the page is scrolled past 50px
                            if(t > 50){
                                changeTitleBarToTranslate(false);
                            }else {
                                changeTitleBarToTranslate(true);
                            }
                        }
                    });
                }

                @Override
                public boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

        } catch (Throwable throwable) {
            // Setup failures are printed and swallowed, leaving the screen without page content.
            throwable.printStackTrace();
        }
    }

    /**
     * true gives a transparent bar with white text, a white back icon and light status icons.
     * false gives a white bar with black text, a dark back icon and dark status icons, so they
     * stay readable on white.
     */
    private void changeTitleBarToTranslate(boolean isTransparent) {
        if (!isTransparent) {
            mRlTitleBar.setBackgroundColor(getResources().getColor(R.color.white));
            mLinkTv.setTextColor(getResources().getColor(R.color.black));
            mBackBtn.setImageResource(R.drawable.icon_back);
            StatusBarUtil.setDarkStatusIcon(this, true);
        } else {
            mRlTitleBar.setBackgroundColor(getResources().getColor(R.color.transparent));
            mLinkTv.setTextColor(getResources().getColor(R.color.white));
            mBackBtn.setImageResource(R.drawable.icon_back_white);
            StatusBarUtil.setDarkStatusIcon(this, false);
        }
    }

    private void showWebViewFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftWebView);
        ft.show(ftWebView);
        // Same immediate commit as CommonWebViewActivity, so the fragment is attached before the
        // client is set on the next step.
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onResume() {
        // This also runs right after onCreate, when the page may not be loaded yet. The JavaScript
        // call is made before super.onResume.
        ftWebView.callJsOnUiTread("refreshNovelDetailPage", "");
        super.onResume();
    }
}
