/*
 * Hosts a WebView that shows web novel pages, turns readable chapter pages into a reader view
 * through a JavaScript bridge, and keeps the bookshelf and analytics in step with what was loaded.
 * onCreate reads the intent, wires the title bar, WebView and bridge, and then enters the start
 * URL through the bridge's WebViewInterface. The bridge calls back into an anonymous
 * NovelTransContext to gate loads on network state and user consent, to switch between the
 * loading, failed and content states, and to write shelf records and BQLogAgent/UmengUtils events.
 * The close, back, go-to-origin and menu actions all route through an asynchronous check of
 * chapter info against the ShelfTable, which may prompt the user before the screen finishes.
 */
package com.evrovan.lightreader.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.home.DebugActivity;
import com.evrovan.lightreader.home.MainActivity;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.chapter.ChapterMemCache;
import com.evrovan.lightreader.utils.AppUtils;
import com.evrovan.lightreader.utils.UmengUtils;
import com.evrovan.lightreader.utils.ViewUtils;
import com.evrovan.lightreader.view.SogouPopupWindow;
import com.evrovan.lightreader.view.dlg.CustomAlertDialog;
import com.evrovan.lightreader.view.dlg.DelayLoadingDialog;
import com.evrovan.lightreader.view.dlg.SimpleCallback;
import com.evrovan.lightreader.view.webview.CustomWebView;
import com.evrovan.lightreader.view.webview.WebViewUtils;
import com.evrovan.translator.core.NovelChapterInfo;
import com.evrovan.translator.core.NovelTextInfo;
import com.evrovan.translator.core.NovelTranslator;
import com.evrovan.translator.core.TranslateException;
import com.evrovan.translator.view.ActivityContext;
import com.evrovan.translator.view.NovelTransContext;
import com.evrovan.translator.view.NovelTransJSInvoker;
import com.evrovan.translator.view.PageType;
import com.evrovan.translator.view.WebViewClientHelper;
import com.taltevel.common.util.DeviceUtil;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.TextUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.HashMap;

public class NovelTranslateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Entry-source codes; callers pass one of these as the from argument of goActivity, and it is
     * read back into mFrom.
     */
    public static final int FROM_DETAIL = 1;
    public static final int FROM_SHELF = 2;
    public static final int FROM_SEARCH = 3;
    public static final int FROM_DEBUG = 4;
    public static final int REQUEST_CODE_FROM_ENTRY = 100;
    public static final int REQUEST_CODE_FROM_NOVEL_DETAIL_PAGE = 101;
    public static final String INTENT_KEY_URL = "url";
    public static final String INTENT_KEY_EXTRADATA = "extra_data";
    /**
     * Intent extra key for the entry source, paired with INTENT_KEY_URL and INTENT_KEY_EXTRADATA
     * in goActivity and initIntentData.
     */
    private static String FROM = "from";

    private NovelTranslator mNovelTranslator;
    private ViewGroup mTitlebarContainer;
    private ImageView mIvBack;
    private TextView mTvLink;
    private ImageView mIvClose;
    private ImageView mIvMore;
    private CustomWebView mWebView;
    private SogouPopupWindow mPopupWindow;
    /**
     * Start URL from the intent; it is the first page entered, the initial link text, the target
     * of a translate-mode refresh, and part of every report string.
     */
    private String mOriginUrl;
    /**
     * Last chapter URL the bridge reported, set on both load success and load failure; the debug
     * copy-link menu item puts it on the clipboard.
     */
    private String mCurrentUrl;
    /**
     * Becomes true after the first successful content load and is never reset, so later offline
     * loads of the current page show a toast instead of the full-screen failed view.
     */
    private boolean mHasLoadSuccess;
    /**
     * Non-null only while a page-turn loading dialog is up; dismissLoadingDialog nulls it so
     * repeated dismiss calls do nothing.
     */
    private @Nullable
    DelayLoadingDialog mLoadingDialog;
    private String mExtraData;
    /**
     * Bridge handle obtained in initWebView; almost every action goes through it, so it must be
     * assigned before any callback or click can run.
     */
    private NovelTransJSInvoker.WebViewInterface mWebViewInterface;
    private View mLoadingView;
    private View mFailedView;
    /**
     * Entry source from the intent, -1 when the extra is absent.
     */
    private int mFrom = -1;
    /**
     * App Indexing client, built in onCreate and connected and disconnected in onStart and onStop.
     */
    private GoogleApiClient client;

    /**
     * Starts this screen with the URL, extra data and entry source as extras, then applies a
     * slide-in-from-right transition. A context that is not an Activity is silently ignored,
     * because overridePendingTransition needs an Activity.
     */
    protected static void goActivity(Context context, String url, String extraData, int from) {
        if (context instanceof Activity) {
            Intent intent = new Intent(context, NovelTranslateActivity.class);
            intent.putExtra(INTENT_KEY_URL, url);
            intent.putExtra(INTENT_KEY_EXTRADATA, extraData);
            intent.putExtra(FROM, from);

            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_no_move);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every init step looks up views with
        // findViewById.
        setContentView(R.layout.activity_reader_noveltranslate);
        // Intent data is read before initView, because initWebView enters mOriginUrl with
        // mExtraData through mNovelTranslator.
        initIntentData();
        initView();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewUtils.onResume(mWebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebViewUtils.onPause(mWebView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Config is reported through the bridge before the WebView is torn down.
        mWebViewInterface.reportConfig();
        WebViewUtils.onDestroy(mWebView);
    }

    /**
     * Order matters: initWebView sets the link text on mTvLink, which initTitlebar looks up first.
     */
    private void initView() {
        initTitlebar();
        initWebView();
        initLoadingView();
    }

    private void initLoadingView() {
        mLoadingView = findViewById(R.id.loading_view);
        mFailedView = findViewById(R.id.failed_view);
    }

    private void initIntentData() {
        mNovelTranslator = NovelTranslator.getInstance();
        mOriginUrl = getIntent().getStringExtra(INTENT_KEY_URL);
        // An empty extra-data string is normalized through TextUtil.defaultIfEmpty with null as
        // the default, so later isEmpty checks and the bridge see one form for "no extra data".
        mExtraData = TextUtil.defaultIfEmpty(getIntent().getStringExtra(INTENT_KEY_EXTRADATA), null);

        mFrom = getIntent().getIntExtra(FROM, -1);

        // Each creation of this screen installs a fresh ChapterMemCache on the NovelTranslator
        // singleton.
        mNovelTranslator.putChapterMemCache(new ChapterMemCache());
    }

    private void initTitlebar() {
        mTitlebarContainer = (ViewGroup) findViewById(R.id.rl_reader_noveltrans_titlebar);
        mIvBack = (ImageView) findViewById(R.id.iv_reader_noveltrans_back);
        mTvLink = (TextView) findViewById(R.id.tv_reader_noveltrans_link);
        // Marks the link text as selected; a TextView needs this for marquee scrolling when its
        // layout sets that ellipsize mode.
        mTvLink.setSelected(true);
        mIvClose = (ImageView) findViewById(R.id.iv_reader_noveltrans_close);
        mIvMore = (ImageView) findViewById(R.id.iv_reader_noveltrans_more);

        mIvBack.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
        mIvMore.setOnClickListener(this);
    }

    private void initWebView() {
        mWebView = (CustomWebView) findViewById(R.id.webview_reader_noveltrans);
        mWebView.setCustomWebViewClient(new CustomWebView.CustomWebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Every resource request is delegated to WebViewClientHelper, which may replace
                // the response.
                return WebViewClientHelper.shouldInterceptRequest(view, url);
            }

            @Override
            protected boolean interruptShouldOverrideUrlLoading(WebView view, String url) {
                // A URL the translator can handle is not loaded as a raw page; it is entered
                // through the bridge with extra data built from the current view, and consuming it
                // stops the WebView's own navigation.
                boolean consume;
                if (mNovelTranslator.canTranslate(url)) {
                    mWebViewInterface.enter(url, TranslateOnlineHelper.genExtraData(view));
                    consume = true;
                } else {
                    consume = false;
                }
                return consume;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The close button only shows once there is history to go back to; on the first
                // page the back button already closes the screen.
                mIvClose.setVisibility(view.canGoBack() ? (View.VISIBLE) : (View.INVISIBLE));
                Log.d("devuser", "onPageFinished==" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("devuser", "onPageStart==" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d("devuser", "onLoadResource==" + url);

            }
        });

        NovelTransJSInvoker jsInvoker = new NovelTransJSInvoker(new NovelTransContext() {
            @Override
            public @NonNull ActivityContext getActivityContext() {
                // A new ActivityContext is built on each call, and each query forwards to this
                // activity's current state.
                return new ActivityContext() {
                    @Override
                    public boolean isDestroyed2() {
                        return NovelTranslateActivity.this.isDestroyed2();
                    }

                    @Override
                    public boolean isFinishOrDestroy() {
                        return NovelTranslateActivity.this.isFinishOrDestroy();
                    }

                    @Override
                    public boolean isActiveInFront() {
                        return NovelTranslateActivity.this.isActiveInFront();
                    }

                    @Override
                    public @NonNull Activity getActivity() {
                        return NovelTranslateActivity.this;
                    }

                    @Override
                    public int getHeaderHeight() {
                        // Fixed header height that the bridge reads through getHeaderHeight.
                        return 44;
                    }
                };
            }

            @Override
            public void openChapterList(@Nullable String url, @Nullable String extraData) {
            }

            @Override
            public void onControlBarStatus(final boolean show) {
                // The visibility change is posted to the UI thread, because this callback may
                // arrive off the main thread and views must only be touched on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitlebarContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }

            @Override
            public void openBookrack() {
                MainActivity.goActivity(NovelTranslateActivity.this, MainActivity.TAB_SHELF, false);
            }

            @Override
            public void onCountEvent(String eventName) {
                BQLogAgent.onEvent(eventName);
            }

            @Override
            public void onEnumEvent(String key, String value) {
                BQLogAgent.onEvent(key, value);
            }

            @Override
            public void onCustomEvent(String action, String info) {
                BQLogAgent.onEventCustom(action, info);
            }

            // Returning true blocks the load the bridge is about to make, and false lets it
            // proceed. PageType.CURRENT is the page being entered, and the other types are page
            // turns.
            @Override
            public boolean shouldInterceptLoad(final String url, final PageType pageType) {
                if (!NetworkUtil.checkWifiAndGPRS(NovelTranslateActivity.this)) {
                    // Offline on the first page with nothing shown yet gets the full failed view;
                    // offline on a page turn, or after any success, only gets a toast.
                    if (pageType == PageType.CURRENT && !mHasLoadSuccess) {
                        showFailedView();
                    } else {
                        ToastUtil.showShort(NovelTranslateActivity.this, R.string.no_network_alert);
                    }
                    return true;
                } else {
                    // A current-page load swaps the failed view for the loading view; a page turn
                    // either asks for consent or shows the loading dialog.
                    if (pageType == PageType.CURRENT) {
                        showLoadingView();
                        dismissFailedView();
                    } else {
                        // The "is_auto_trans" preference records consent once. Until it is set,
                        // each page turn is blocked and the dialog below is shown instead.
                        boolean isAutoTrans = NovelLightPreference.getInstance().getBoolean("is_auto_trans", false);
                        if (!isAutoTrans) {
                            showAutoTurnPageTipDialog(new SimpleCallback() {
                                // Mirrors the disclaimer checkbox; it starts true, matching a box
                                // that is checked when the dialog opens.
                                private boolean isChecked = true;

                                @Override
                                public void onNegativeButtonClick(Dialog dialog) {
                                    // Declining leaves translate mode: the blocked target URL
                                    // opens as an original page and this screen finishes.
                                    exitWithUrl(url);
                                    dialog.dismiss();
                                }

                                @Override
                                public void onPositiveButtonClick(Dialog dialog) {
                                    // Confirming only works while the disclaimer box is checked;
                                    // otherwise a toast asks for it and the dialog stays open.
                                    if (!isChecked) {
                                        ToastUtil.showShort(NovelLightApplication.getInstance(), "请勾选免责声明协议");
                                    } else {
                                        NovelLightPreference.getInstance().putBoolean("is_auto_trans", true);
                                        // The original load was blocked by returning true, so the
                                        // turn is re-issued here. NEXT loads the next chapter, and
                                        // every other page type loads the previous one.
                                        if (pageType == PageType.NEXT) {
                                            mWebViewInterface.loadNextChapter();
                                        } else {
                                            mWebViewInterface.loadPreviousChapter();
                                        }
                                        BQLogAgent.onEvent("js_6_3_1");
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onContentViewBind(View contentView) {
                                    CheckBox cb = (CheckBox) contentView.findViewById(R.id.cb_auto_open_trans);
                                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                                            isChecked = checked;
                                        }
                                    });

                                    contentView.findViewById(R.id.tv_dec).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The disclaimer link opens the disclaimer URL in the
                                            // in-app web view with a fixed title.
                                            CommonWebViewActivity.goActivity(NovelTranslateActivity.this, ApiConsts.URL_DISCLAIMER, "免责声明");
                                        }
                                    });
                                }
                            });

                            return true;
                        } else {
                            // Consent is already stored, so the page turn proceeds with a loading
                            // dialog, which onLoadContentSuccess or onLoadContentFail dismisses.
                            showLoadingDialog();
                        }
                    }

                    return false;
                }
            }

            @Override
            public void onLoadContentSuccess(@NonNull NovelTextInfo novelTextInfo, PageType pageType) {
                // The current chapter URL is recorded and marked as loaded before the views
                // change, so a later offline load reacts with a toast.
                mCurrentUrl = novelTextInfo.getCurrChapter();
                mHasLoadSuccess = true;
                // A first-page load hides the full-screen loading view, while a page turn
                // dismisses the loading dialog opened in shouldInterceptLoad.
                if (pageType == PageType.CURRENT) {
                    dismissLoadingView();
                } else {
                    dismissLoadingDialog();
                }
                mTvLink.setText(novelTextInfo.getCurrChapter());

                // Each successful load refreshes the shelf record's last-read URL through
                // updateBook, passing the chapter info's own URL as the chapter-list URL. This is
                // skipped while there is no chapter info yet.
                if (mWebViewInterface.getCurrNovelChapterInfo() != null) {
                    ShelfTable.getInstance().updateBook(
                            switchTransNovelBean(
                                    mWebViewInterface.getCurrNovelChapterInfo(),
                                    mWebViewInterface.getCurrNovelChapterInfo().getUrl(),
                                    mExtraData
                            ), false);
                }

                BQLogAgent.onEvent("js_6_2_1");
                // Success is reported with text-info timings (isChapter false and no fetch time).
                BQLogAgent.onEventCustom("zdy_6_2_1", combineReportContent(false));

                UmengUtils.trackCustomEvent(EventIDConsts.TRANS_FLIP);
                UmengUtils.trackCustomEvent(EventIDConsts.TRANS_PAGE_SUCC);
            }

            @Override
            public void onLoadContentFail(String url, PageType pageType, TranslateException e) {
                mCurrentUrl = url;
                // A failed first page replaces the loading view with the failed view; a failed
                // page turn keeps the shown chapter and only dismisses the dialog and shows a
                // toast.
                if (pageType == PageType.CURRENT) {
                    dismissLoadingView();
                    showFailedView();
                } else {
                    dismissLoadingDialog();
                    // When the page cannot turn further, the toast depends on direction: PREVIOUS
                    // means this is already the first page, and NEXT means it is already the last.
                    if (e.reason == TranslateException.REASON_CANNOT_TURNPAGE) {
                        ToastUtil.showShort(NovelTranslateActivity.this,
                                pageType == PageType.PREVIOUS ? R.string.reader_trans_allready_first_page :
                                        R.string.reader_trans_allready_last_page);
                    } else {
                        ToastUtil.showShort(NovelTranslateActivity.this, R.string.reader_trans_load_text_fail);
                    }
                }

                if (Consts.DEBUG) {
                    ToastUtil.showShort(NovelTranslateActivity.this,
                            "onLoadFail pageType = " + pageType + ", " + e.reason + ", " + e.getMessage());
                }

                // The exception's fetchTime overrides the info timings in the report; see
                // combineReportContent.
                String content = combineReportContent(false, e.fetchTime);

                // 按失败原因码分别上报
                switch (e.reason) {
                    case TranslateException.REASON_RULE_NOT_FOUND:
                        BQLogAgent.onEvent("js_6_2_2");
                        BQLogAgent.onEventCustom("zdy_6_2_2", content);
                        break;
                    case TranslateException.REASON_MANUAL_INTERRUPT:
                        BQLogAgent.onEvent("js_6_2_3");
                        BQLogAgent.onEventCustom("zdy_6_2_3", content);
                        break;
                    case TranslateException.REASON_TIMEOUT:
                        BQLogAgent.onEvent("js_6_2_4");
                        BQLogAgent.onEventCustom("zdy_6_2_4", content);
                        break;
                    case TranslateException.REASON_HTTPFAIL:
                        BQLogAgent.onEvent("js_6_2_5");
                        BQLogAgent.onEventCustom("zdy_6_2_5", content);
                        break;
                    case TranslateException.REASON_EMPTY_URL:
                        BQLogAgent.onEvent("js_6_2_8");
                        BQLogAgent.onEventCustom("zdy_6_2_8", content);
                        break;
                    case TranslateException.REASON_EMPTY_CONTENT:
                        BQLogAgent.onEvent("js_6_2_9");
                        BQLogAgent.onEventCustom("zdy_6_2_9", content);
                        break;
                    default:
                        // A reason outside the six listed cases is split here. For example, a
                        // non-turn-page reason on CURRENT goes to 6_2_6, and
                        // REASON_CANNOT_TURNPAGE on a NEXT turn goes to 6_2_7.
                        if (e.reason != TranslateException.REASON_CANNOT_TURNPAGE && pageType == PageType.CURRENT) {
                            BQLogAgent.onEvent("js_6_2_6");
                            BQLogAgent.onEventCustom("zdy_6_2_6", content);
                        } else {
                            BQLogAgent.onEvent("js_6_2_7");
                            BQLogAgent.onEventCustom("zdy_6_2_7", content);
                        }
                }

                UmengUtils.trackCustomEvent(EventIDConsts.TRANS_FLIP);
                // The Umeng failure event carries the reason code, message, URL and page type name
                // as properties.
                HashMap<String, String> propsMap = new HashMap<String, String>();
                propsMap.put(EventIDConsts.PROP_TRANS_FAIL_CODE, String.valueOf(e.reason));
                propsMap.put(EventIDConsts.PROP_TRANS_FAIL_MESSAGE, e.getMessage());
                propsMap.put(EventIDConsts.PROP_TRANS_FAIL_URL, url);
                propsMap.put(EventIDConsts.PROP_TRANS_FAIL_PAGETYPE, pageType.name());
                UmengUtils.trackCustomKVEvent(EventIDConsts.TRANS_PAGE_FAIL, propsMap);
            }

            @Override
            public void onLoadChapterListSuccess(@NonNull NovelChapterInfo novelChapterInfo) {
                // Guards against a null argument despite the annotation; only a real chapter list
                // is reported and written to the shelf.
                if (novelChapterInfo != null) {
                    BQLogAgent.onEvent("js_6_2_1");
                    // Chapter-list success reports chapter-info timings (isChapter true).
                    BQLogAgent.onEventCustom("zdy_6_2_1", combineReportContent(true));

                    ShelfTable.getInstance().updateBook(
                            switchTransNovelBean(novelChapterInfo, novelChapterInfo.getUrl(), mExtraData), false);
                }
            }

            @Override
            public void onLoadChapterListFail(String url, TranslateException e) {
                if (Consts.DEBUG) {
                    ToastUtil.showShort(NovelTranslateActivity.this, "目录 Fail , " + e.reason + ", " + e.getMessage());
                }

                BQLogAgent.onEvent("js_6_2_6");
                BQLogAgent.onEventCustom("zdy_6_2_6", combineReportContent(true, e.fetchTime));
            }

            @Override
            public void onProcess(String url, int process) {
                // Progress 0 marks the start of a load and is always logged. The debug messages
                // for 1, 2, 3, 5 and 6 only show in debug builds, and any other value leaves the
                // loading message unchanged.
                if (process == 0) {
                    BQLogAgent.onEvent("js_6_2_0");
                }

                // 调试模式下在加载页显示当前进度
                if (Consts.DEBUG) {
                    String msg;
                    switch (process) {
                        case 1:
                            msg = "开始网络获取正文页";
                            updateLoadingViewMsg(msg);
                            break;
                        case 2:
                            msg = "开始解析正文页";
                            updateLoadingViewMsg(msg);
                            break;
                        case 3:
                            msg = "正在网络获取目录页";
                            updateLoadingViewMsg(msg);
                            break;
                        case 5:
                            msg = "开始clean html...";
                            updateLoadingViewMsg(msg);
                            break;
                        case 6:
                            msg = "开始生成DOM节点...";
                            updateLoadingViewMsg(msg);
                            break;
                    }
                }
            }
        });
        // The debug hook receives the invoker before it is exposed to the page.
        DebugActivity.hookNovelTranslator(jsInvoker);
        // The bridge is registered before enter is called, so the page can call it as soon as it
        // loads.
        mWebView.addJavascriptInterface(jsInvoker, NovelTransJSInvoker.getName());

        mWebViewInterface = jsInvoker.getWebViewInterface();

        // The start URL goes through the bridge, so a translatable URL opens in reader mode and
        // any other URL loads as a normal page.
        mWebViewInterface.enter(mOriginUrl, mExtraData);

        mTvLink.setText(mOriginUrl);
    }

    private void showAutoTurnPageTipDialog(SimpleCallback simpleCallback) {
        CustomAlertDialog dialog = CustomAlertDialog
                .getDialogWithoutTitle(this, R.layout.dialog_auto_turn_page,
                        R.string.Commons_Ok, R.string.Commons_Cancel, simpleCallback);

        // The dialog factory may return null; the view event is logged only when the dialog is
        // actually shown.
        if (dialog != null) {
            // Touching outside cannot cancel the dialog, so the user must either confirm or
            // decline.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            BQLogAgent.onEvent("js_6_3_0");
        }
    }

    private void showAddBookrackTipDialog(SimpleCallback simpleCallback) {
        CustomAlertDialog dialog = CustomAlertDialog
                .getDialogWithoutTitle(this, getString(R.string.reader_trans_add_bookrack_tip),
                        R.string.add_to_bookrack, R.string.nope, simpleCallback);

        if (dialog != null) {
            dialog.show();
        }
    }

    private void exit() {
        // Closing reports RESULT_CANCELED to whichever activity started this screen for a result.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void exitWithUrl(String url) {
        // Opens the given URL as an original, untranslated page with no extra data, then closes
        // this screen.
        TranslateOnlineHelper.openOriginalPage(this, url, null);
        finish();
    }

    private void exitWithCurrUrl() {
        String url;
        // In translate mode the bridge's exit returns the URL to leave to; otherwise the WebView's
        // current URL is used.
        if (mWebViewInterface.isInTranslateMode()) {
            url = mWebViewInterface.exit();
        } else {
            url = mWebView.getUrl();
        }

        exitWithUrl(url);
    }

    private boolean isInBookrack(NovelChapterInfo info, boolean isChapterInfo) {
        // Shelf membership is matched on novel id, name and author, together with the
        // isChapterInfo flag.
        return ShelfTable.getInstance().isExist(info.getNovelId(), info.getName(), info.getAuthor(), isChapterInfo);
    }

    private void addToBookrack(@NonNull NovelChapterInfo info, @Nullable String chapterListUrl, String from) {
        // Novels that ShelfTable.isValidNovel rejects are skipped; only debug builds log the skip.
        if (!ShelfTable.isValidNovel(info)) {
            if (Consts.DEBUG)
                LoggerInternal.w(TAG, "addToBookrack: not valid transcode novel,not add to bookrack");
        } else {
            // A valid novel is stored with the screen's extra data, and the add is tracked under
            // the given from tag.
            saveTransCodeStatus(info, chapterListUrl, mExtraData);
            if (Consts.DEBUG) {
                showChapterTestInfo(chapterListUrl, info);
            }

            HashMap<String, String> propsMap = new HashMap<String, String>();
            propsMap.put(EventIDConsts.PROP_FROM, from);
            UmengUtils.trackCustomKVEvent(EventIDConsts.ADD_SHELF_FROM, propsMap);
        }
    }

    private void showChapterTestInfo(String chapterListUrl, NovelChapterInfo chapterInfo) {
        StringBuilder sb = new StringBuilder();
        if (chapterInfo != null) {
            sb.append("站点:" + chapterInfo.getSite() + "\r\n");
            sb.append("书名:" + chapterInfo.getName() + "\r\n");
            sb.append("作者:" + chapterInfo.getAuthor() + "\r\n");

        }

        // The chapter-list line and the current chapter link are added even when the chapter info
        // is null.
        sb.append("目录:" + chapterListUrl + "\r\n");
        NovelTextInfo textInfo = mWebViewInterface.getCurrNovelTextInfo();
        if (textInfo != null) {
            sb.append("链接:" + textInfo.getCurrChapter() + "\r\n");
        }
        new AlertDialog.Builder(NovelTranslateActivity.this).setMessage(sb.toString())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Reports the result asynchronously through exactly one of the four callbacks. Outside
     * translate mode it answers at once; otherwise it waits for the bridge's extra data, which is
     * used as the chapter-list URL.
     */
    private void checkAddToBookrackInfo(final CheckAddToBookrackInfoCallback callback, final boolean isChapterInfo) {
        if (!mWebViewInterface.isInTranslateMode()) {
            callback.notInTranslateMode();
        } else {
            mWebViewInterface.getExtraData(new NovelTransJSInvoker.GetExtraDataCallback() {
                @Override
                public void onExtraDataReceived(String extraData) {
                    String chapterListUrl = extraData;
                    NovelChapterInfo chapterInfo = mWebViewInterface.getCurrNovelChapterInfo();
                    // Name, author and site must all be non-empty before shelf membership is
                    // checked; otherwise infoNotCompleted is called.
                    if (chapterInfo != null &&
                            !TextUtils.isEmpty(chapterInfo.getName()) &&
                            !TextUtils.isEmpty(chapterInfo.getAuthor()) &&
                            !TextUtils.isEmpty(chapterInfo.getSite())) {
                        if (!isInBookrack(chapterInfo, isChapterInfo)) {
                            callback.notInBookrack(chapterInfo, chapterListUrl);
                        } else {//已存在
                            callback.allreadyInBookrackCallback(chapterInfo, chapterListUrl);
                        }
                    } else {//书名／作者／站点任一为空
                        callback.infoNotCompleted();
                    }
                }
            });
        }
    }

    /**
     * 存储转码状态，保存目录页链接，书籍最后阅读位置
     */
    private void saveTransCodeStatus(NovelChapterInfo chapter, @Nullable String chapterListUrl, String extraData) {
        ShelfTable shelfTable = ShelfTable.getInstance();
        // Adds or updates the record first, then counts the TYPE_NORMAL books now on the shelf and
        // reports that count as a string.
        shelfTable.addToBookRack(switchTransNovelBean(chapter, chapterListUrl, extraData));
        // 统计书架中普通类型的书籍数量
        int count = 0;
        for (TransNovelBean novelBean : shelfTable.getBookList()) {
            if (TextUtils.equals(novelBean.getType(), TransNovelBean.TYPE_NORMAL))
                count++;
        }
        BQLogAgent.onEvent("mj_3_2_1", Integer.toString(count));
    }

    /**
     * Builds a shelf record from the chapter info plus the current chapter URL. It needs
     * getCurrNovelTextInfo to be non-null, since its URL is read without a check.
     */
    private TransNovelBean switchTransNovelBean(NovelChapterInfo chapter, @Nullable String chapterListUrl, String extraData) {
        TransNovelBean item = new TransNovelBean();
        if (!TextUtils.isEmpty(extraData)) {
            // Extra data in the form "a,b" fills md and id. For example, "12,345" gives md "12"
            // and id "345", while "12" or "1,2,3" set neither. A trailing comma, as in "12,",
            // splits to one part, so nothing is set.
            String[] ids = extraData.split(",");
            if (ids.length == 2) {
                item.setMd(ids[0]);
                item.setId(ids[1]);
            }
        }
        item.setNovelId(chapter.getNovelId());
        item.setXid(ShelfTable.getId(chapter));
        item.setSite(chapter.getSite());
        item.setName(chapter.getName());
        item.setAuthor(chapter.getAuthor());
        item.setChapterListUrl(chapterListUrl);
        item.setUrl(mWebViewInterface.getCurrNovelTextInfo().getCurrChapter());
        item.setExtraData(extraData);
        item.setPic(chapter.getPic());
        // The timestamp is taken at build time, so each save or update moves the book's time
        // forward.
        item.setTimestamp(System.currentTimeMillis());
        return item;
    }

    /**
     * Builds a completed VIEW action for App Indexing; onStart and onStop build one on each call.
     */
    public Action getIndexApiAction0() {
        Thing object = new Thing.Builder()
                .setName("NovelTranslate Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must connect before the indexing session starts; onStop ends the session
        // before disconnecting.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction0());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction0());
        client.disconnect();
    }

    /**
     * Exactly one of these four outcomes is delivered for each checkAddToBookrackInfo call.
     */
    private interface CheckAddToBookrackInfoCallback {
        void notInBookrack(NovelChapterInfo chapterInfo, String chapterListUrl);

        void allreadyInBookrackCallback(NovelChapterInfo chapterInfo, String chapterListUrl);

        void infoNotCompleted();

        void notInTranslateMode();
    }

    /**
     * Action to run once the pre-exit shelf check finishes, which may happen after a dialog
     * choice.
     */
    private interface ExitAction {
        void onExit();
    }

    /**
     * Every exit path runs through here. A complete, unshelved novel triggers an add-to-shelf
     * prompt, a shelved one gets its stored status refreshed, and any other case exits at once.
     */
    private void checkAddToBookrackBeforeExit(final ExitAction exitAction) {
        checkAddToBookrackInfo(new CheckAddToBookrackInfoCallback() {
            @Override
            public void notInBookrack(final NovelChapterInfo chapterInfo, final String chapterListUrl) {
                showAddBookrackTipDialog(new SimpleCallback() {
                    @Override
                    public void onNegativeButtonClick(Dialog dialog) {
                        exitAction.onExit();
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveButtonClick(Dialog dialog) {
                        // The book is added before exiting, so the record is written while the
                        // bridge still holds the current info.
                        addToBookrack(chapterInfo, chapterListUrl, "from_translator_exit");
                        exitAction.onExit();
                        BQLogAgent.onEvent("js_6_3_2");
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void allreadyInBookrackCallback(NovelChapterInfo chapterInfo, String chapterListUrl) {
                // A book already on the shelf is saved again so its last-read position and
                // timestamp follow this session.
                saveTransCodeStatus(chapterInfo, chapterListUrl, mExtraData);
                exitAction.onExit();
            }

            @Override
            public void infoNotCompleted() {
                exitAction.onExit();
            }

            @Override
            public void notInTranslateMode() {
                exitAction.onExit();
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_reader_noveltrans_back:
                onBackClick();
                break;
            case R.id.iv_reader_noveltrans_close:
                onCloseClick();
                break;
            case R.id.iv_reader_noveltrans_more:
                onMoreClick();
                break;
        }
    }

    private void onBackClick() {
        // The title-bar back button walks WebView history first and only starts the close flow on
        // the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            onCloseClick();
        }
    }

    @Override
    protected boolean onBackKeyDown() {
        // Mirrors onBackClick for the hardware key. It returns false after a history step and true
        // once the close flow has started; the close flow may still show a dialog before
        // finishing.
        boolean canFinish;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            canFinish = false;
        } else {
            onCloseClick();
            canFinish = true;
        }
        return canFinish;
    }

    private void onCloseClick() {
        checkAddToBookrackBeforeExit(new ExitAction() {
            @Override
            public void onExit() {
                exit();
            }
        });
    }

    private void onMoreClick() {
        // The menu is built once, on the first tap, and then reused.
        if (mPopupWindow == null) {
            View popView = LayoutInflater.from(this).inflate(R.layout.popup_titlebar_menu, null);
            LinearLayout popItemContainer = (LinearLayout) popView.findViewById(R.id.ll_menu_container);
            ImageView readPopRaw = (ImageView) popView.findViewById(R.id.read_pop_raw);

            // 加入书架
            addMenuItem(popItemContainer, R.string.reader_add_bookrack, R.drawable.transcode_menu_bookshelf_ic, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddToBookrackClick();
                    mPopupWindow.dismiss();
                }
            });

            addMenuDivider(popItemContainer);

            // 返回原网站
            addMenuItem(popItemContainer, R.string.reader_goto_origin, R.drawable.transcode_menu_back_ic, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGotoOriginClick();
                    mPopupWindow.dismiss();
                }
            });

            addMenuDivider(popItemContainer);

            // 刷新
            addMenuItem(popItemContainer, R.string.Commons_Refresh, R.drawable.icon_titlebar_menu_refresh, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefreshClick();
                    mPopupWindow.dismiss();
                }
            });
            // Links the click state of the More icon with the popup's raw image view.
            ViewUtils.bindClickState(mIvMore, new View[]{mIvMore, readPopRaw});
            addMenuDivider(popItemContainer);

            // 舉報當前錯誤章節
            addMenuItem(popItemContainer, R.string.reader_chapter_feedback, R.drawable.icon_feedback, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFeedBackClick();
                    mPopupWindow.dismiss();
                }
            });
            // The copy-link item is added only in debug builds.
            if (Consts.DEBUG) {
                addMenuDivider(popItemContainer);

                // 复制当前链接
                addMenuItem(popItemContainer, R.string.copy_url, R.drawable.transcode_menu_back_ic, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Label", mCurrentUrl);
                        cm.setPrimaryClip(clipData);
                        mPopupWindow.dismiss();
                        ToastUtil.showShort(getApplicationContext(), "复制成功");
                    }
                });
            }
            mPopupWindow = new SogouPopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The popup gets a background drawable, which PopupWindow needs on older platform
            // versions before outside touches dismiss it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.update();
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }

        // Drops the menu below the title bar, shifted right by the bar's full width.
        mPopupWindow.showAsDropDown(mTitlebarContainer, mTitlebarContainer.getWidth(), 0);
    }

    private void onAddToBookrackClick() {
        BQLogAgent.onEvent("js_6_3_3");
        // Unlike the exit path, this never prompts; each outcome only adds the book or explains
        // with a toast.
        checkAddToBookrackInfo(new CheckAddToBookrackInfoCallback() {
            @Override
            public void notInBookrack(NovelChapterInfo chapterInfo, String chapterListUrl) {
                addToBookrack(chapterInfo, chapterListUrl, "from_transla");
                ToastUtil.showShort(NovelTranslateActivity.this, R.string.add_succeed);
            }

            @Override
            public void allreadyInBookrackCallback(NovelChapterInfo chapterInfo, String chapterListUrl) {
                ToastUtil.showShort(NovelTranslateActivity.this, R.string.reader_trans_allready_in_bookrack);
            }

            @Override
            public void infoNotCompleted() {
                ToastUtil.showShort(NovelTranslateActivity.this, R.string.reader_trans_cannot_add_to_bookrack);
            }

            @Override
            public void notInTranslateMode() {
                ToastUtil.showShort(NovelTranslateActivity.this, R.string.reader_trans_addbookrack_not_in_transmode);
            }
        }, true);
        UmengUtils.trackCustomEvent(EventIDConsts.TRANS_MENU_ADD_SHELF);
    }

    private void onGotoOriginClick() {
        BQLogAgent.onEvent("js_6_3_4");
        UmengUtils.trackCustomEvent(EventIDConsts.TRANS_MENU_BACK_ORIGINAL);
        checkAddToBookrackBeforeExit(new ExitAction() {
            @Override
            public void onExit() {
                exitWithCurrUrl();
            }
        });
    }

    private void onRefreshClick() {
        if (!NetworkUtil.checkWifiAndGPRS(this)) {
            ToastUtil.showShort(this, R.string.network_error_please_check_and_retry);
        } else {
            if (mWebViewInterface.isInTranslateMode()) {
                // In translate mode the reader reloads from the start URL, not from the chapter
                // now shown; otherwise the plain page reloads.
                mWebViewInterface.reload(mOriginUrl);
            } else {
                mWebView.reload();
            }
        }
    }

    /**
     * Feedback needs both the chapter info and the text info. The URL ends in
     * chapter=…&author=…&book=…, each value URL-encoded.
     */
    private void onFeedBackClick() {
        if (mWebViewInterface.getCurrNovelChapterInfo() != null && mWebViewInterface.getCurrNovelTextInfo() != null) {
            StringBuilder feedUrl = AppUtils.combineFeedbackInfo(ApiConsts.URL_FEEDBACK, "errchapter");
            feedUrl.append("&chapter=").append(Uri.encode(mWebViewInterface.getCurrNovelTextInfo().getCurrChapter())).append("&");
            feedUrl.append("author=").append(Uri.encode(mWebViewInterface.getCurrNovelChapterInfo().getAuthor())).append("&");
            feedUrl.append("book=").append(Uri.encode(mWebViewInterface.getCurrNovelChapterInfo().getName()));
            // The assembled feedback URL opens in the in-app web view activity.
            CommonWebViewActivity.goActivity(this, feedUrl.toString(), "错误章节反馈");
        } else {
            ToastUtil.showShort(getApplicationContext(), "无章节信息");
        }
    }

    private void addMenuItem(LinearLayout container, int strRes, int drawableResId, View.OnClickListener onClickListener) {
        // The item is inflated without a parent, so its size comes from the LayoutParams passed to
        // addView: full width, with a height from the titlebar_menu_item_height dimension.
        LinearLayout menuItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_titlebar_menu, null);

        TextView menuText = (TextView) menuItem.findViewById(R.id.tv_menu);
        menuText.setText(getString(strRes));

        ImageView menuImage = (ImageView) menuItem.findViewById(R.id.iv_menu);
        menuImage.setImageDrawable(getResources().getDrawable(drawableResId));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.titlebar_menu_item_height)
                );

        menuItem.setOnClickListener(onClickListener);
        container.addView(menuItem, params);
    }

    private void addMenuDivider(LinearLayout container) {
        View divider = new View(this);
        divider.setBackgroundResource(R.drawable.home_menu_divider);

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtil.dip2px(0.6f)
        );

        divider.setLayoutParams(dividerParams);
        container.addView(divider, dividerParams);
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("NovelTranslate Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    private void showLoadingDialog() {
        // Any earlier dialog is dismissed first, so page turns in quick succession never stack
        // dialogs.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }

        // The dialog gets a main-looper Handler together with the loading text.
        mLoadingDialog = new DelayLoadingDialog(this, new Handler(Looper.getMainLooper()),
                getResources().getString(R.string.reader_trans_loading));

        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void dismissLoadingView() {
        mLoadingView.setVisibility(View.GONE);
    }

    private void showFailedView() {
        mFailedView.setVisibility(View.VISIBLE);
    }

    private void dismissFailedView() {
        mFailedView.setVisibility(View.GONE);
    }

    private void updateLoadingViewMsg(String msg) {
        TextView tvMsg = (TextView) mLoadingView.findViewById(R.id.tv_loading_msg);
        tvMsg.setText(msg);
    }

    /**
     * Reports without an exception time; the -1 makes combineReportContent fall back to the info
     * timings.
     */
    private String combineReportContent(boolean isChapter) {
        return combineReportContent(isChapter, -1);
    }

    private String combineReportContent(boolean isChapter, long fetchTime) {
        String name = "", author = "", title = "";
        long fetchUsedTime = 0, parseUsedTime = 0;
        NovelChapterInfo chapterInfo = mWebViewInterface.getCurrNovelChapterInfo();
        if (chapterInfo != null) {
            name = chapterInfo.getName();
            author = chapterInfo.getAuthor();
        }
        NovelTextInfo textInfo = mWebViewInterface.getCurrNovelTextInfo();
        if (textInfo != null) {
            title = textInfo.getTitle();
        }

        // A positive fetchTime wins and leaves the parse time at 0. For example, a failure with
        // fetchTime 850 reports 850 and 0. Otherwise both timings come from the chapter info
        // (isChapter true) or the text info, and a missing info leaves them at 0.
        if (fetchTime > 0) {
            fetchUsedTime = fetchTime;
        } else if (isChapter) {
            if (chapterInfo != null) {
                fetchUsedTime = chapterInfo.getFetchUsedTime();
                parseUsedTime = chapterInfo.getParseUsedTime();
            }
        } else {
            if (textInfo != null) {
                fetchUsedTime = textInfo.getFetchUsedTime();
                parseUsedTime = textInfo.getParseUsedTime();
            }
        }
        // The six values fill reader_report_content in this order: name, author, title, start URL,
        // fetch time and parse time. A missing info leaves its fields empty.
        return getString(R.string.reader_report_content, name, author, title, mOriginUrl, fetchUsedTime, parseUsedTime);
    }

}
