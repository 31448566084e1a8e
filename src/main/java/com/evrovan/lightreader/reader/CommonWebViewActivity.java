/*
 * Opens a url in a WebViewFragment under a simple header with a back button and a hidden right
 * icon. goActivity passes the url and an optional title as extras. onCreate reads both extras,
 * fills the header, then reuses or creates the fragment, attaches a loading client and commits it
 * right away. The page is loaded only once the fragment reports that its web view is ready.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.home.WebViewFragment;

public class CommonWebViewActivity extends BaseActivity {
    public static final String JUMP_URL = "jump.url";
    public static final String JUMP_TITLE = "jump.title";

    private WebViewFragment ftWebView;

    private String mTitle;
    private String mUrl;

    /**
     * Adds no task flag, unlike NovelTopicActivity's new-task variant, so the context is expected
     * to be one that can start activities directly.
     */
    public static void goActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra(JUMP_URL, url);
        intent.putExtra(JUMP_TITLE, title);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_topic);
        initView();
    }

    private void initView() {
        mTitle = getIntent().getStringExtra(JUMP_TITLE);
        mUrl = getIntent().getStringExtra(JUMP_URL);
        initHeader();
        initFragment();
    }

    private void initHeader() {
        ImageView imBack = (ImageView) findViewById(R.id.im_title_left);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_middle);
        ImageView imSearch = (ImageView) findViewById(R.id.im_title_right);
        imSearch.setVisibility(View.INVISIBLE);
        imBack.setImageResource(R.drawable.icon_back);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonWebViewActivity.this.finish();
            }
        });
        if (TextUtils.isEmpty(mTitle)) {
            tvTitle.setText(mUrl);
        } else {
            tvTitle.setText(mTitle);
        }
    }

    private void initFragment() {
        try {
            FragmentManager ftManager = getSupportFragmentManager();
            // Reuses a fragment already registered under the class-name tag, such as one restored
            // with the activity, and creates a new one only when none is found.
            ftWebView = (WebViewFragment) ftManager.findFragmentByTag(WebViewFragment.class.getName());
            if (ftWebView == null) {
                ftWebView = new WebViewFragment();
            }

            // The client is attached before the fragment is committed. Its page-start and
            // page-finish hooks are empty, and url overriding is never intercepted.
            ftWebView.setmClient(new WebViewFragment.WebViewLoadingClient() {
                @Override
                public void onPageStart(WebView view, String url) {

                }

                @Override
                public void onPageFinish(WebView view, String url) {

                }

                @Override
                public void onWebViewInited() {
                    // Reads the url extra again instead of using mUrl; both come from the same
                    // extra. An empty url leaves the web view blank.
                    String url = getIntent().getStringExtra(JUMP_URL);
                    if (!TextUtils.isEmpty(url)) {
                        ftWebView.loadUrl(url);
                    }
                }

                @Override
                public boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            showWebViewFragment();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    private void showWebViewFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftWebView);
        ft.show(ftWebView);
        // Committing with allowed state loss and then executing pending transactions applies the
        // add and show at once, even after state has been saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }
}
