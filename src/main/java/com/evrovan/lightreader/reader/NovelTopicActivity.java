/*
 * Shows a topic page in a WebViewFragment under a header with a back button and a search shortcut.
 * Callers start it with a url and an optional title, either normally or with
 * FLAG_ACTIVITY_NEW_TASK. onCreate builds the header, then hands the url, tagged with a source
 * parameter, to the fragment before committing it. Every finish goes through
 * UmengPush.finishWithIfGotoMain before the normal finish.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.app.UmengPush;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.home.WebViewFragment;
import com.evrovan.lightreader.reader.search.SearchActivity;

public class NovelTopicActivity extends BaseActivity {
    public static final String JUMP_URL = "jump.url";
    public static final String JUMP_TITLE = "jump.title";

    private WebViewFragment ftWebView;

    public static void goToTopicActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, NovelTopicActivity.class);
        intent.putExtra(JUMP_URL, url);
        intent.putExtra(JUMP_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller start the screen from a context that is not an
     * Activity, such as a service or receiver.
     */
    public static void goToTopicActivityWithNewTask(Context context, String url, String title) {
        Intent intent = new Intent(context, NovelTopicActivity.class);
        intent.putExtra(JUMP_URL, url);
        intent.putExtra(JUMP_TITLE, title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_topic);
        initView();
    }

    private void initView() {
        initHeader();
        initFragment();
    }

    private void initHeader() {
        ImageView imBack = (ImageView) findViewById(R.id.im_title_left);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_middle);
        ImageView imSearch = (ImageView) findViewById(R.id.im_title_right);
        imBack.setImageResource(R.drawable.icon_back);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NovelTopicActivity.this.finish();
            }
        });
        String title = getIntent().getStringExtra(JUMP_TITLE);
        // A missing or empty title falls back to the topic string resource instead of the url.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setText(R.string.topic);
        } else {
            tvTitle.setText(title);
        }
        imSearch.setImageResource(R.drawable.icon_search);
        imSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.gotoSearchActivity(NovelTopicActivity.this);
                // Each search tap also records a BQLogAgent event.
                BQLogAgent.onEvent("js_4_1_0");
            }
        });
    }

    private void initFragment() {
        try {
            FragmentManager ftManager = getSupportFragmentManager();
            ftWebView = (WebViewFragment) ftManager.findFragmentByTag(WebViewFragment.class.getName());
            if (ftWebView == null) {
                ftWebView = new WebViewFragment();
            }

            String url = getIntent().getStringExtra(JUMP_URL);
            if (!TextUtils.isEmpty(url)) {
                ftWebView.loadUrl(url + "&from=9");
            }
            showWebViewFragment();
        } catch (Throwable throwable) {
            // Failures are printed and swallowed, leaving only the header.
            throwable.printStackTrace();
        }
    }

    private void showWebViewFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftWebView);
        ft.show(ftWebView);
        ft.commitAllowingStateLoss();
        // Applies the add and show immediately, even after state has been saved.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void finish() {
        // Every finish path, including the header's back button, passes through this hook before
        // the activity actually finishes.
        UmengPush.finishWithIfGotoMain(this);
        super.finish();
    }
}
