/*
 * Runs a small in-app browser whose address box accepts either a web address or search words.
 * goActivity starts it with an optional URL: with one, the page loads at once; without one, the
 * box takes focus for typing. Each edit of the box is classified by matchUrl, and doSearch turns
 * the text into a URL to load or a search query. The WebView client callbacks and the focus, text
 * and click listeners share mCurrentKeyword, mCurrentUrlType, isKeyword and isPerformClick, and
 * together switch the refresh button between clear, cancel and refresh roles. Downloads are handed
 * to the system DownloadManager.
 */
package com.evrovan.lightreader.temp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.view.webview.CustomWebView;
import com.evrovan.lightreader.view.webview.WebViewProgressBarWrapper;

import java.util.regex.Pattern;

/**
 * 临时的浏览页面
 */

public class BrowserActivity extends BaseActivity {

    private static final String EXTRA_URL = "extraUrl";

    /**
     * Host patterns that matchUrl tests in the order domain, subdomain, IP. Each label is a run of
     * letters, digits or underscores with no hyphen, ending in one of the listed suffixes.
     * IP_REGEX takes four dot-separated numbers from 0 to 255 with no leading zeros, and the first
     * must be 1 to 255.
     */
    public static final String
            DOMAIN_REGEX =
            "^[\\d\\w]+\\.(com|cn|com\\.cn|net|cc|tv|edu|gov|us|org|me|biz|tech)$",
            SUBDOMAIN_REGEX =
                    "^[\\d\\w]+\\.[\\d\\w]+\\.(com|cn|com\\.cn|net|cc|tv|edu|gov|us|org|me|biz|tech)$",
            IP_REGEX =
                    "^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}$";
    private static final String
            DOMAIN_SUFFIX = "(com|cn|com\\.cn|net|cc|tv|edu|gov|us|org|me|biz|tech)";
    private static final String
            FULL_URL_REGEX =
            "^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~/])+$";

    /**
     * Results of matchUrl. URL_MISMATCH marks text that doSearch sends as a search query.
     */
    private static final int URL_MISMATCH = -1, URL_FULL = 1, URL_DOMAIN = 2, URL_SUBDOMAIN = 3, URL_IP = 4;

    private TextView mSearch;
    private EditText mInputText;
    private ImageView mInputType, mRefresh, mBack, mForward, mHome;
    private CustomWebView mWebView;
    private View mProgressView;
    private WebViewProgressBarWrapper mProgressBar;
    private String mUrl;
    private Handler mMainHandler;
    /**
     * True only while the search button's click handler runs. The focus listener checks it to skip
     * its own title and icon update, which that handler does itself.
     */
    private boolean isPerformClick;

    public static final String SOGOU_SEARCH = "https://m.evrovan.com/web/searchList.jsp?keyword=";
    /**
     * Holds the box text as of the last edit, including text set by code such as page titles.
     */
    private String mCurrentKeyword = "";
    private int mCurrentUrlType = URL_MISMATCH;
    /**
     * Starts true when no URL was passed in. After that, each text change sets it to whether the
     * box text fails every URL pattern.
     */
    private boolean isKeyword;

    /**
     * A null or empty url opens the screen in keyword mode, with the address box focused and the
     * keyboard shown.
     */
    public static void goActivity(Context context, String url) {
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra(EXTRA_URL, url);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_browser);

        // initData must run first, because initHeader and initView read isKeyword and mUrl.
        initData();
        initView();
    }

    private void initView() {
        // initHeader runs before initWebView because it creates mProgressBar, which the chrome
        // client is given.
        initHeader();
        initNavigation();
        initWebView();
        if (isKeyword) {
            mInputText.requestFocus();
        } else {
            mWebView.loadUrl(mUrl);
            mWebView.requestFocus();
        }
    }

    private void initWebView() {
        mWebView = (CustomWebView) findViewById(R.id.webview);
        mWebView.setCustomWebViewClient(new AppWebViewClient());
        mWebView.setCustomWebChromeClient(
                new CustomWebView.CustomWebChromeClient(this, mProgressBar, true));
        // Each download becomes a DownloadManager request that waits for Wi-Fi and shows a
        // notification once complete. The file is saved in this app's external Downloads directory
        // under the fixed name lightReader, with its MIME type set to an Android package.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                DownloadManager.Request req = new DownloadManager.Request(uri);
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalFilesDir(BrowserActivity.this,
                        Environment.DIRECTORY_DOWNLOADS, "lightReader");
                req.setTitle("下载");
                req.setDescription("下载完后请点击打开");
                req.setMimeType("application/vnd.android.package-archive");
                DownloadManager dm =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(req);
            }
        });
    }

    private void initNavigation() {
        mBack = (ImageView) findViewById(R.id.iv_navigation_back);
        mForward = (ImageView) findViewById(R.id.iv_navigation_forward);
        mHome = (ImageView) findViewById(R.id.iv_navigation_home);
        mBack.setImageResource(R.drawable.navigation_back_normal);
        // Forward starts disabled. onPageFinished enables it once there is forward history.
        mForward.setImageResource(R.drawable.navigation_forward_disabled);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a page loads. With no back history, the back button
                // closes the screen.
                if (!mWebView.isLoading()) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        closeActivity();
                    }
                }
            }
        });

        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mWebView.isLoading()) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    } else {
                        // onPageFinished also updates this icon. Here it only turns disabled when
                        // there is nothing to go forward to.
                        mForward.setImageResource(R.drawable.navigation_forward_disabled);
                    }
                }
            }
        });

        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    private void initHeader() {
        mInputText = (EditText) findViewById(R.id.et_browser_input);
        mInputType = (ImageView) findViewById(R.id.iv_browser_input_type);
        mRefresh = (ImageView) findViewById(R.id.iv_browser_refresh);
        mSearch = (TextView) findViewById(R.id.tv_browser_search);
        mProgressView = findViewById(R.id.progress_view);
        mProgressBar =
                new WebViewProgressBarWrapper(this, mProgressView, findViewById(R.id.fl_progressbar));

        // This label reflects only the starting mode. The text watcher later sets it from whether
        // the box is empty.
        if (isKeyword) {
            mSearch.setText("取消");
        } else {
            mSearch.setText("搜索");
        }

        // On gaining focus, the box shows the current page URL all selected, and the refresh
        // button becomes a clear button. With no page loaded, neither changes. On losing focus,
        // the page title is restored and the button shows cancel or refresh by load state. This is
        // skipped in keyword mode, when no start URL was given, or when the search button handler
        // caused the focus loss.
        mInputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String url = mWebView.getUrl();
                if (hasFocus) {
                    mRefresh.setVisibility(View.GONE);
                    mSearch.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(url)) {
                        mInputText.setText(url);
                        mInputText.selectAll();
                        mRefresh.setImageResource(R.drawable.browser_clear);
                        mRefresh.setVisibility(View.VISIBLE);
                    }
                } else {
                    mRefresh.setVisibility(View.VISIBLE);
                    mSearch.setVisibility(View.GONE);
                    hideSoftInput();
                    if (!isKeyword && !isPerformClick && !TextUtils.isEmpty(mUrl)) {
                        mInputText.setText(mWebView.getTitle());
                        if (mWebView.isLoading()) {
                            mRefresh.setImageResource(R.drawable.browser_cancel);
                        } else {
                            mRefresh.setImageResource(R.drawable.browser_refresh);
                        }
                    }
                }
            }
        });

        mInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search action is consumed. Other actions return false so
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    result = true;
                }
                return result;
            }
        });

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPerformClick = true;
                // An empty box makes the button act as cancel: with no page loaded it closes the
                // screen, otherwise it moves focus back to the page and shows its title again.
                // With text in the box, it runs doSearch.
                if (TextUtils.isEmpty(mCurrentKeyword)) {
                    String url = mWebView.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        closeActivity();
                    } else {
                        hideSoftInput();
                        mRefresh.setImageResource(R.drawable.browser_refresh);
                        mWebView.requestFocus();
                        mInputText.setText(mWebView.getTitle());
                    }
                } else {
                    doSearch();
                }
                isPerformClick = false;
            }
        });

        mInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every change reclassifies the text, including setText calls from code such as
            // onPageFinished, so mCurrentKeyword and isKeyword then describe whatever the box
            // holds, e.g. a page title. The browser_web icon shows only for text that matches a
            // URL pattern.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCurrentKeyword = s.toString();
                mCurrentUrlType = matchUrl(mCurrentKeyword);
                isKeyword = mCurrentUrlType == URL_MISMATCH;
                if (TextUtils.isEmpty(s)) {
                    mRefresh.setVisibility(View.GONE);
                    mSearch.setText("取消");
                    mInputType.setImageResource(R.drawable.browser_sarch);
                } else {
                    if (mInputText.hasFocus()) {
                        mRefresh.setVisibility(View.VISIBLE);
                        mRefresh.setImageResource(R.drawable.browser_clear);
                    }
                    mSearch.setText("搜索");
                    if (isKeyword) {
                        mInputType.setImageResource(R.drawable.browser_sarch);
                    } else {
                        mInputType.setImageResource(R.drawable.browser_web);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // One button, three roles. With the box focused it clears the text; otherwise it stops a
        // load in progress or reloads the page.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInputText.hasFocus()) {
                    mInputText.setText("");
                } else {
                    if (mWebView.isLoading()) {
                        mWebView.stopLoading();
                    } else {
                        mWebView.reload();
                    }
                }
            }
        });

        // In keyword mode the refresh button is hidden and the keyboard is raised for typing.
        if (isKeyword) {
            mInputType.setImageResource(R.drawable.browser_sarch);
            mRefresh.setVisibility(View.GONE);
            showSoftInput();
        } else {
            mInputType.setImageResource(R.drawable.browser_web);
            mRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tests the patterns in a fixed order and returns the first hit. Text of the shape
     * label.com.cn fits both the domain and subdomain patterns, since com.cn is a listed suffix;
     * the domain test runs first, so it is classed URL_DOMAIN. Text that matches none, including
     * an empty string, is URL_MISMATCH.
     */
    private int matchUrl(String keyword) {
        int result = URL_MISMATCH;
        if (Pattern.matches(DOMAIN_REGEX, keyword)) {
            result = URL_DOMAIN;
        } else if (Pattern.matches(SUBDOMAIN_REGEX, keyword)) {
            result = URL_SUBDOMAIN;
        } else if (Pattern.matches(IP_REGEX, keyword)) {
            result = URL_IP;
        } else if (Pattern.matches(FULL_URL_REGEX, keyword)) {
            result = URL_FULL;
        }
        return result;
    }

    private void doSearch() {
        // Moving focus to the page first makes the box lose focus, so the focus listener runs
        // before the load starts.
        mWebView.requestFocus();
        if (isKeyword) {
            // Search words are percent-encoded with Uri.encode and appended to the search page
            // prefix.
            mWebView.loadUrl(SOGOU_SEARCH + Uri.encode(mCurrentKeyword));
        } else {
            String url;
            switch (mCurrentUrlType) {
                case URL_DOMAIN:
                    url = "http://www." + mCurrentKeyword;
                    break;
                case URL_SUBDOMAIN:
                case URL_IP:
                    url = "http://" + mCurrentKeyword;
                    break;
                case URL_FULL:
                default:
                    url = mCurrentKeyword;
                    break;
            }
            mWebView.loadUrl(url);
        }
    }

    private void initData() {
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        isKeyword = TextUtils.isEmpty(mUrl);
        // The handler is tied to the main looper, so the delayed keyboard and close tasks below
        // run on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    private void showSoftInput() {
        // Asks for a forced keyboard on the address box 100 ms later.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mInputText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    private void hideSoftInput() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSoftInputImmediately();
            }
        }, 100);
    }

    private void hideSoftInputImmediately() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the window token of whichever view has focus at the moment it runs.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through page history first. Only with no history does
        // it fall to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        // Waits 100 ms, then hides the keyboard and finishes. The back, home and search buttons
        // all close the screen through here.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSoftInputImmediately();
                finish();
            }
        }, 100);
    }

    /**
     * Keeps the address box, progress bar and buttons in step with each page load.
     */
    private class AppWebViewClient extends CustomWebView.CustomWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            mWebView.notifyPageFinished();
            hideProgressBar();
            mRefresh.setImageResource(R.drawable.browser_refresh);
            if (mWebView.canGoForward()) {
                mForward.setImageResource(R.drawable.navigation_forward_normal);
            } else {
                mForward.setImageResource(R.drawable.navigation_forward_disabled);
            }
            // Showing the title also reruns the text watcher, so mCurrentKeyword and isKeyword now
            // reflect the title.
            mInputText.setText(view.getTitle());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mWebView.notifyPageStarted();
            displayProgressBar();
            hideSoftInput();
            mSearch.setVisibility(View.GONE);
            mRefresh.setVisibility(View.VISIBLE);
            // While loading, the button shows cancel, and its click handler stops the load.
            mRefresh.setImageResource(R.drawable.browser_cancel);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hideProgressBar();
            // On error, the search button is shown and the refresh button hidden, so the box is
            // the way to load again.
            mSearch.setVisibility(View.VISIBLE);
            mRefresh.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so that page is not shown.
            handler.cancel();
        }

        private void hideProgressBar() {
            mProgressBar.setFinishOrInvisible();
        }

        private void displayProgressBar() {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }
}
