/*
 * Hosts the three home tabs (recommend, rank, shelf) as fragments that share one container and are
 * switched by hide and show, never by replacement. onCreate builds the views, picks the first tab
 * from the launch intent, then starts background work: hot words, translator rules, analytics, a
 * delayed upgrade check, a one-time fetch of suggested novels into the shelf table and an
 * idle-time report. currentTab is the state that tab clicks, onNewIntent and back handling all
 * share. The suggestion fetch writes to ShelfTable and then asks the recommend page to redraw its
 * shelf.
 */
package com.evrovan.lightreader.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.Consts;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.base.OnClickHelper;
import com.evrovan.lightreader.home.shelf.ShelfTable;
import com.evrovan.lightreader.reader.NovelApiHolder;
import com.evrovan.lightreader.reader.TransNovelBean;
import com.evrovan.lightreader.reader.search.HotwordManager;
import com.evrovan.lightreader.utils.UmengUtils;
import com.evrovan.lightreader.utils.UpgradeUtils;
import com.evrovan.translator.core.NovelTranslator;
import com.umeng.analytics.MobclickAgent;
import com.taltevel.common.async.http.builder.IResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    public static final int TAB_RECOMMEND = 0;
    public static final int TAB_RANK = 1;
    public static final int TAB_SHELF = 2;
    public static final int TAB_NONE = -1;
    public static final String KEY_TAB_JUMP = "home.jumpto";
    public static final String KEY_TAB_RELOAD = "home.reload";


    /**
     * Starts at TAB_NONE, so the first tabSwitch always sees a change and commits a transaction.
     */
    private int currentTab = TAB_NONE;
    private View mTabRecommed;
    private View mTabRank;
    public View mTabShelf;

    private Fragment ftRecommend;
    private Fragment ftRank;
    private Fragment ftShelf;
    /**
     * Holds the delayed upgrade check, so that onDestroy can drop it.
     */
    private Handler mUpgradeHandler = new Handler();

    /**
     * Both extras are read back by onNewIntent and initFragment; a jumpto of TAB_NONE means "no
     * explicit tab".
     */
    public static void goActivity(Context context, int jumpto, boolean reload) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.KEY_TAB_JUMP, jumpto);
        intent.putExtra(MainActivity.KEY_TAB_RELOAD, reload);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must exist before initFragment, because tabSwitch calls switchBottomStyle, which
        // uses the tab views.
        initView();
        initFragment();
        HotwordManager.getHotWords();
        NovelTranslator.getInstance().updateRulesFromRemote();//getRules
        MobclickAgent.setCatchUncaughtExceptions(true);
        appStatisticsAfterInited();
        checkUpgrade();//check version;
        getSuggestNovel();//write to db
        reportData();//upload data to BQ
    }

    private void reportData() {
        // Returning false removes the handler after one run, so the shelf count and settings are
        // reported once, at the first idle moment after creation.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                int normalNovel = 0;
                ArrayList<TransNovelBean> bookList = ShelfTable.getInstance().getBookList();
                for (TransNovelBean novelBean : bookList) {
                    // Only books of TYPE_NORMAL are counted; suggested entries added by
                    // getSuggestNovel are left out.
                    if (TextUtils.equals(novelBean.getType(), TransNovelBean.TYPE_NORMAL)) {
                        normalNovel++;
                    }
                }

                NovelLightPreference preference = NovelLightPreference.getInstance();
                boolean readMode = preference.getBoolean("is_auto_trans", false);
                int gender = preference.getInt("sex_result", SexSelectActivity.SEX_BOY);

                BQLogAgent.onEvent("mj_3_2_1", Integer.toString(normalNovel));//data normal novel num
                BQLogAgent.onEvent("mj_7_1_1", readMode ? "1" : "0");//read Mode
                BQLogAgent.onEvent("mj_7_1_0", Integer.toString(gender));//sex
                return false;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A present, non-TAB_NONE jump value wins. Otherwise jumpToInitTab re-reads the start
        // intent, and it does nothing once that extra has been consumed, so the current tab stays.
        if (intent.hasExtra(KEY_TAB_JUMP) && intent.getIntExtra(KEY_TAB_JUMP, TAB_NONE) != TAB_NONE) {
            tabSwitch(intent.getIntExtra(KEY_TAB_JUMP, TAB_RECOMMEND));
        } else {
            jumpToInitTab();
        }
        if (intent.hasExtra(KEY_TAB_RELOAD) && intent.getBooleanExtra(KEY_TAB_RELOAD, false)) {
            // The reload only reaches the recommend page, and only when it is the visible tab
            // after the switch above.
            if (currentTab == TAB_RECOMMEND) {
                ((RecommendFragment) ftRecommend).loadUrl(ApiConsts.URL_RECOMMEND);
            }
        }
        super.onNewIntent(intent);
    }

    private void initView() {
        initDebug();
        initTabs();
    }

    private void initDebug() {
        TextView tvDebug = findViewById(R.id.tv_debug);
        // The click listener is still attached in release builds, but a GONE view gets no clicks.
        if (Consts.DEBUG) {
            tvDebug.setVisibility(View.VISIBLE);
        } else {
            tvDebug.setVisibility(View.GONE);
        }
        tvDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugActivity.gotoDebugActivity(MainActivity.this);
            }
        });
    }

    private void initFragment() {
        try {
            FragmentManager ftManager = getSupportFragmentManager();
            // A fragment that the manager already holds under its class name as tag, as after
            // recreation, is reused; otherwise a new one is made.
            ftRecommend = ftManager.findFragmentByTag(RecommendFragment.class.getName());
            if (ftRecommend == null) {
                ftRecommend = new RecommendFragment();
            }
            ftRank = ftManager.findFragmentByTag(RankFragment.class.getName());
            if (ftRank == null) {
                ftRank = new RankFragment();
            }
            ftShelf = ftManager.findFragmentByTag(ShelfFragment.class.getName());
            if (ftShelf == null) {
                ftShelf = new ShelfFragment();
            }
            // An explicit jump tab is applied and then removed from the intent; with no such tab
            // the recommend tab is shown.
            if (getIntent().hasExtra(KEY_TAB_JUMP) && getIntent().getIntExtra(KEY_TAB_JUMP, TAB_NONE) != TAB_NONE) {
                jumpToInitTab();
            } else {
                tabSwitch(TAB_RECOMMEND);
            }
        } catch (Throwable throwable) {
            // Any failure here is only printed, so the activity can stay open with no tab shown.
            throwable.printStackTrace();
        }
    }


    private void initTabs() {
        mTabRecommed = findViewById(R.id.tab_recommend);
        mTabRank = findViewById(R.id.tab_rank);
        mTabShelf = findViewById(R.id.tab_shelf);

        OnClickHelper.setPreventFastClickListener(mTabRecommed, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSwitch(TAB_RECOMMEND);
            }
        });

        OnClickHelper.setPreventFastClickListener(mTabRank, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSwitch(TAB_RANK);
            }
        });

        OnClickHelper.setPreventFastClickListener(mTabShelf, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSwitch(TAB_SHELF);
            }
        });

    }

    /**
     * The jump extra is removed after use so that a later onNewIntent with no tab does not jump
     * back to it.
     */
    private void jumpToInitTab() {
        if (getIntent() != null && getIntent().hasExtra(KEY_TAB_JUMP)) {
            if (getIntent().getIntExtra(KEY_TAB_JUMP, TAB_NONE) != TAB_NONE) {
                tabSwitch(getIntent().getIntExtra(KEY_TAB_JUMP, TAB_NONE));
                getIntent().removeExtra(KEY_TAB_JUMP);
            }
        }
    }

    private void tabSwitch(int tabId) {
        // Values out of range fall back to the first tab, e.g. 5 or -1 both become TAB_RECOMMEND
        // (0).
        if (tabId <= TAB_NONE || tabId > TAB_SHELF) {
            tabId = TAB_RECOMMEND;//none is not allow, use default first tab
        }
        // The old tab must be passed before currentTab is overwritten, so the "no change" test in
        // the two-argument overload works.
        tabSwitch(currentTab, tabId);
        currentTab = tabId;
        switchBottomStyle(currentTab);
    }

    private void tabSwitch(int tabFrom, int tabTo) {
        // A click on the tab already shown does nothing unless the intent the activity was started
        // with carries a true reload flag; intents given to onNewIntent are not stored with
        // setIntent, so they do not change this test.
        if (tabFrom != tabTo || getIntent().getBooleanExtra(KEY_TAB_RELOAD, false)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (tabTo == TAB_RECOMMEND) {
                showRecommendFrag(ft);
                BQLogAgent.onEvent("js_1_1_0");
            } else if (tabTo == TAB_RANK) {
                showRankFrag(ft);
                BQLogAgent.onEvent("js_2_1_0");
            } else if (tabTo == TAB_SHELF) {
                showShelfFrag(ft);
                BQLogAgent.onEvent("js_3_1_0");
            }
            // Committing allowing state loss lets a switch from onNewIntent or a late callback
            // proceed after the state is saved; executePendingTransactions then applies it at
            // once, so isAdded and isHidden are current for later checks such as
            // afterGetSuggNovel.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Exactly one tab view is selected and its label set to text_222222; the other two are
     * unselected and text_888888. Any index outside the three tabs changes nothing.
     */
    private void switchBottomStyle(int index) {
        if (index == TAB_RECOMMEND) {
            mTabRecommed.setSelected(true);
            mTabRank.setSelected(false);
            mTabShelf.setSelected(false);
            ((TextView) findViewById(R.id.tv_tab_home)).setTextColor(getResources().getColor(R.color.text_222222));
            ((TextView) findViewById(R.id.tv_tab_rank)).setTextColor(getResources().getColor(R.color.text_888888));
            ((TextView) findViewById(R.id.tv_tab_shelf)).setTextColor(getResources().getColor(R.color.text_888888));
        }
        if (index == TAB_RANK) {
            mTabRank.setSelected(true);
            mTabRecommed.setSelected(false);
            mTabShelf.setSelected(false);
            ((TextView) findViewById(R.id.tv_tab_home)).setTextColor(getResources().getColor(R.color.text_888888));
            ((TextView) findViewById(R.id.tv_tab_rank)).setTextColor(getResources().getColor(R.color.text_222222));
            ((TextView) findViewById(R.id.tv_tab_shelf)).setTextColor(getResources().getColor(R.color.text_888888));
        }
        if (index == TAB_SHELF) {
            mTabShelf.setSelected(true);
            mTabRank.setSelected(false);
            mTabRecommed.setSelected(false);
            ((TextView) findViewById(R.id.tv_tab_home)).setTextColor(getResources().getColor(R.color.text_888888));
            ((TextView) findViewById(R.id.tv_tab_rank)).setTextColor(getResources().getColor(R.color.text_888888));
            ((TextView) findViewById(R.id.tv_tab_shelf)).setTextColor(getResources().getColor(R.color.text_222222));
        }
    }

    /**
     * Each show method adds its fragment on first use, hides the other two and shows it; the hide
     * calls come before show so only one fragment is visible when the transaction commits.
     */
    private void showRecommendFrag(FragmentTransaction ft) {
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftRecommend);
        NovelLightFragmentManager.hideFragments(ft, ftRank);
        NovelLightFragmentManager.hideFragments(ft, ftShelf);
        ft.show(ftRecommend);
    }

    private void showRankFrag(FragmentTransaction ft) {
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftRank);
        NovelLightFragmentManager.hideFragments(ft, ftRecommend);
        NovelLightFragmentManager.hideFragments(ft, ftShelf);
        ft.show(ftRank);
    }

    private void showShelfFrag(FragmentTransaction ft) {
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftShelf);
        NovelLightFragmentManager.hideFragments(ft, ftRecommend);
        NovelLightFragmentManager.hideFragments(ft, ftRank);
        ft.show(ftShelf);
        // Unlike the other two tabs, the shelf also records a custom analytics event each time it
        // is shown.
        UmengUtils.trackCustomEvent(EventIDConsts.HOME_SHELF_CLICK);
    }


    private void appStatisticsAfterInited() {
        // Logs, as a key-value event, whether auto-translate reading mode is on, read from the
        // same "is_auto_trans" preference that reportData reports.
        MobclickAgent.setDebugMode(Consts.DEBUG);
        HashMap<String, String> propsMap = new HashMap<>();
        boolean status = NovelLightPreference.getInstance().getBoolean("is_auto_trans", false);
        propsMap.put(EventIDConsts.PROP_READ_MODE, String.valueOf(status));
        UmengUtils.trackCustomKVEvent(EventIDConsts.READ_MODE_STATUS, propsMap);
    }

    private void checkUpgrade() {
        // Checks 3000 ms after creation. The Handler is bound to the main looper, because the
        // activity is created on the main thread.
        mUpgradeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UpgradeUtils.getUpgradeInfo(new UpgradeUtils.Callback() {
                    @Override
                    public void onResponse(final UpgradeUtils.UpgradeInfo info) {
                        try {
                            // The running app's own versionCode is read from the package manager
                            // and compared with the value sent by the server.
                            PackageInfo packageInfo = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0);
                            int versionCode = packageInfo.versionCode;
                            // Prompts only when the server versionCode is strictly greater. An
                            // equal code shows nothing, nor does a screen left meanwhile.
                            if (info.versionCode > versionCode && !isFinishOrDestroy()) {
                                showUpgradeDialog(info);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 3000);
    }

    /**
     * Cancel only dismisses; OK opens info.url in whichever app handles ACTION_VIEW for that URI,
     * with the dialog left to close itself.
     */
    private void showUpgradeDialog(final UpgradeUtils.UpgradeInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("升级提示");
        builder.setMessage(info.desc);
        builder.setNegativeButton(R.string.Commons_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // NEW_TASK starts the viewer in its own task rather than on top of this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(info.url);
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        builder.create().show();
    }

    /**
     * Runs once per install: the "is_suggest_novel" flag is set only after a reply has been parsed
     * in full. The shelf is topped up to 9 books, e.g. 4 books on the shelf ask for 5 suggestions;
     * with 9 or more, no request is made and the flag stays false, so the check runs again on the
     * next launch.
     */
    private void getSuggestNovel() {

        if (!NovelLightPreference.getInstance().getBoolean("is_suggest_novel", false)) {
            int pageSize = ShelfTable.getInstance().getBookList().size();
            if (pageSize < 9) {
                final int gender = NovelLightPreference.getInstance().getInt("sex_result", SexSelectActivity.SEX_BOY);
                // SEX_BOY maps to "male"; any other stored value, including SEX_GIRL, maps to
                // "female".
                String genderName = gender == SexSelectActivity.SEX_BOY ? "male" : "female";
                NovelApiHolder.getSearchApi().getSuggestNovelList(this, 9 - pageSize, genderName, new com.taltevel.common.async.http.builder.Callback<JSONObject>() {
                    @Override
                    public void onResponse(IResponse<JSONObject> response) {
                        if (response.body() != null) {
                            String result = response.body().toString();
                            try {
                                // If any item lacks one of the keys read below, getString throws:
                                // items before it are already on the shelf, but the flag is not
                                // set, so the request is repeated on the next launch.
                                JSONArray ja = new JSONObject(result).getJSONArray("shelfs");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);
                                    TransNovelBean item = new TransNovelBean();
                                    item.setName(jo.getString("title"));
                                    item.setPic(jo.getString("imgUrl"));
                                    item.setAuthor(jo.getString("author"));
                                    item.setUrl(jo.getString("currChapter"));

                                    String extraData = jo.getString("extraData");
                                    if (!TextUtils.isEmpty(jo.getString("extraData")) && !TextUtils.isEmpty(extraData)) {
                                        // extraData is expected as two comma-separated parts, e.g.
                                        // "a,b" gives md "a" and id "b"; any other count leaves md
                                        // and id unset, but the raw string is still stored.
                                        String[] ids = extraData.split(",");
                                        if (ids.length == 2) {
                                            item.setMd(ids[0]);
                                            item.setId(ids[1]);
                                        }
                                    }
                                    item.setExtraData(extraData);
                                    // Marked as suggested, so the idle report in reportData does
                                    // not count these books as normal ones.
                                    item.setType(TransNovelBean.TYPE_SUGG);
                                    item.setGender(gender);
                                    ShelfTable.getInstance().addToBookRack(item);
                                }

                                afterGetSuggNovel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * If the recommend page is not visible now, its own onResume or onHiddenChanged asks it to
     * refresh the shelf when it is next shown.
     */
    private void afterGetSuggNovel() {
        NovelLightPreference.getInstance().putBoolean("is_suggest_novel", true);
        if (ftRecommend.isAdded() && !ftRecommend.isHidden()) {
            ((RecommendFragment) ftRecommend).refreshShelfData();
        }
    }


    @Override
    protected void onDestroy() {
        // Drops the pending upgrade Runnable if the activity dies within the 3000 ms delay; a
        // reply that is already in flight is kept from showing the dialog by the isFinishOrDestroy
        // check.
        mUpgradeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * On the recommend tab, back steps through the web page history and the base handling is never
     * consulted, so false is returned when there is no history. Other tabs defer to BaseActivity.
     */
    @Override
    protected boolean onBackKeyDown() {
        boolean hasCallBack = false;
        if (currentTab == TAB_RECOMMEND) {
            RecommendFragment fragment = (RecommendFragment) ftRecommend;
            if (fragment.canGoBack()) {
                fragment.goBack();
                hasCallBack = true;
            }
        } else {
            hasCallBack = super.onBackKeyDown();
        }
        return hasCallBack;
    }
}
