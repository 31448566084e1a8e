/*
 * Runs the search screen: a text box, a cancel/search button, a clear icon and one container in
 * which one of three fragments (history, suggestions, results) is shown at a time through
 * changeToStatus. Every text edit and focus change goes through afterEdSearchTextChanged, which
 * picks history for an empty box or suggestions for focused text, then relabels the button. A
 * search started by the keyboard, the button, the launch intent or a fragment calling doSearch
 * through ISearchBoxInter switches to results and hands the query to the result fragment. The
 * fragment fields are filled in initFragment, which onCreate runs after the listeners are
 * installed.
 */
package com.evrovan.lightreader.reader.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightFragmentManager;
import com.evrovan.lightreader.app.UmengPush;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.view.UnsavedEditText;
import com.taltevel.common.util.LoggerInternal;
import com.taltevel.common.util.SoftInputKeyboardUtil;

public class SearchActivity extends BaseActivity implements
        ISearchBoxInter {

    /**
     * Int extra giving the starting status when no query extra is present; a missing extra or -1
     * starts on the history page.
     */
    public static final String KEY_SEARCH_JUMP = "search.jumpto";

    public static final String EXTRA_QUERY = "search.query";
    public static final String EXTRA_FROM = "search.from";

    /**
     * Status values matched by the switch in changeToStatus and stored in mCurrentStatus.
     */
    public static final int STATUS_HISTORY = 0;
    public static final int STATUS_SEARCH_RESULT = 1;
    public static final int STATUS_SUGGESTION = 2;

    /**
     * Last status passed to changeToStatus; the cancel button reads it to decide between going
     * back to the results and finishing.
     */
    private int mCurrentStatus;

    private UnsavedEditText mEdSearch;
    private TextView mTvSearchBtn;
    private ImageView mImClear;

    private SearchHistoryFragment ftHistory;
    private SuggestionFragment ftSuggestion;
    private SearchResultFragment ftSearchResult;

    public static void gotoSearchActivity(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    public static void gotoSearchActivity(Context context, String query, String from) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_FROM, from);
        context.startActivity(intent);
    }

    public static void gotoSearchActivityWithNewTask(Context context, String query, String from) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_FROM, from);
        // Needed when the context is not an Activity, since starting an activity from such a
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // initView registers listeners whose handlers call changeToStatus; initFragment then
        // creates the fragments those handlers use and picks the first page.
        initView();
        initFragment();
    }

    @Override
    public void finish() {
        UmengPush.finishWithIfGotoMain(this);
        super.finish();
    }

    @Override
    public void onSearch(String text) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void doSearch(String query, String from) {
        // Focus is cleared first so that the setText in updateSearchBoxText, which fires the text
        // watcher, finds the box unfocused and leaves the result page in place instead of
        // switching to suggestions.
        mEdSearch.clearFocus();
        changeToStatus(STATUS_SEARCH_RESULT);
        updateSearchBoxText(query);
        // changeToStatus has already run its transaction synchronously, so the result fragment is
        // added before it receives the query.
        ftSearchResult.doSearch(query, from);
    }

    private void initView() {
        initHeader();
    }

    private void initHeader() {
        mEdSearch = (UnsavedEditText) findViewById(R.id.ed_search_text);
        mTvSearchBtn = (TextView) findViewById(R.id.tv_cancel);
        mImClear = (ImageView) findViewById(R.id.im_search_clear);
        initEditSearchListener();
        // 搜索或者取消按钮
        mTvSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoftInputKeyboardUtil
                        .hide(SearchActivity.this);
                final String query = mEdSearch.getText().toString().trim();
                // The tag is written by updateSearchBarStatus from the box contents; with a search
                // tag and a blank or whitespace-only query, the tap only hides the keyboard.
                if ("search".equals(mTvSearchBtn.getTag())
                        || "request".equals(mTvSearchBtn.getTag())) {
                    // 搜索
                    if (!TextUtils.isEmpty(query)) {
                        doSearch(query, SearchResultFragment.FROM_SEARCH);
                    }
                } else if ("cancel".equals(mTvSearchBtn.getTag())) {
                    // 结果页面点击取消不能返回下面也是结果页面
                    if (ftSearchResult.isAdded() && mCurrentStatus != STATUS_SEARCH_RESULT) {
                        // Focus is cleared first: its listener shows the history for the empty
                        // box, which must not replace the results shown below.
                        mEdSearch.clearFocus();
                        changeToStatus(STATUS_SEARCH_RESULT);
                        // Stops the box from taking focus back on its own, which would show
                        // suggestions or history again; the box's click listener makes it
                        // focusable again.
                        mEdSearch.setFocusable(false);
                    } else {
                        finish();
                    }
                }
            }
        });
        // 清空按钮
        mImClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher, which switches to history and turns the
                // button into cancel; requesting focus then brings up the keyboard through the
                // focus listener.
                mEdSearch.setText("");
                mEdSearch.requestFocus();
            }
        });
    }

    /**
     * A fragment already registered under its class name, for example after the activity is
     * recreated, is reused; otherwise a new one is created. The launch intent then decides the
     * first page.
     */
    private void initFragment() {
        try {
            FragmentManager ftManager = getSupportFragmentManager();
            ftHistory = (SearchHistoryFragment) ftManager.findFragmentByTag(SearchHistoryFragment
                    .class.getName());
            if (ftHistory == null) {
                ftHistory = new SearchHistoryFragment();
            }
            ftSuggestion = (SuggestionFragment) ftManager.findFragmentByTag(SuggestionFragment
                    .class.getName());
            if (ftSuggestion == null) {
                ftSuggestion = new SuggestionFragment();
            }

            ftSearchResult = (SearchResultFragment) ftManager
                    .findFragmentByTag(SearchResultFragment.class
                            .getName());
            if (ftSearchResult == null) {
                ftSearchResult = new SearchResultFragment();
            }

            int jumpTo = STATUS_HISTORY;
            if (getIntent().hasExtra(KEY_SEARCH_JUMP)) {
                // -1 serves as "not set"; any other value, even one outside the three statuses, is
                // passed on to changeToStatus.
                if (getIntent().getIntExtra(KEY_SEARCH_JUMP, -1) != -1) {
                    jumpTo = getIntent().getIntExtra(KEY_SEARCH_JUMP, STATUS_HISTORY);
                }
            }
            String query = getIntent().getStringExtra(EXTRA_QUERY);
            String from = getIntent().getStringExtra(EXTRA_FROM);
            // A non-empty query extra takes precedence over the jump status and goes straight to
            // results, with the from extra passed on as the source.
            if (!TextUtils.isEmpty(query)) {
                doSearch(query, from);
            } else {
                changeToStatus(jumpTo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void changeToStatus(int status) {
        // 如果Activity已经销毁，直接返回
        if(isDestroyed2()){
            return;
        }

        // One transaction adds the target fragment if needed, hides the other two and shows the
        // target. An unknown status matches no case, so the transaction is empty but the status is
        // still recorded.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (status) {
            case STATUS_HISTORY:
                showHistoryFrag(ft);
                break;
            case STATUS_SEARCH_RESULT:
                showSearchResultFrag(ft);
                break;
            case STATUS_SUGGESTION:
                showSuggestionFrag(ft);
                break;
        }
        mCurrentStatus = status;
        // commitAllowingStateLoss lets the switch happen even after the state has been saved, and
        // executePendingTransactions applies it now, so callers can use the shown fragment and
        // isAdded right after this returns.
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * The three show methods share one pattern: add the target if it is not yet added, hide the
     * other two, show the target.
     */
    private void showHistoryFrag(
            FragmentTransaction ft) {

        NovelLightFragmentManager.addFragmentsIfNotAdd(ft,
                R.id.fragment_container,
                ftHistory);
        NovelLightFragmentManager.hideFragments(ft,
                ftSuggestion);
        NovelLightFragmentManager.hideFragments(ft,
                ftSearchResult);
        ft.show(ftHistory);
    }

    private void showSuggestionFrag(FragmentTransaction ft) {
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft,
                R.id.fragment_container,
                ftSuggestion);
        NovelLightFragmentManager.hideFragments(ft, ftHistory);
        NovelLightFragmentManager.hideFragments(ft, ftSearchResult);
        ft.show(ftSuggestion);
    }

    private void showSearchResultFrag(FragmentTransaction ft) {
        NovelLightFragmentManager.addFragmentsIfNotAdd(ft, R.id.fragment_container, ftSearchResult);
        NovelLightFragmentManager.hideFragments(ft, ftHistory);
        NovelLightFragmentManager.hideFragments(ft, ftSuggestion);
        ft.show(ftSearchResult);
    }

    /**
     * setText triggers the text watcher and so afterEdSearchTextChanged.
     */
    private void updateSearchBoxText(String query) {
        mEdSearch.setText(query);
    }

    /**
     * 初始化输入框的监听事件
     */
    private void initEditSearchListener() {
        // 输入框编辑监听
        mEdSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                afterEdSearchTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
        // 输入框焦点监听
        mEdSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (LoggerInternal.isShowLog()) {
                        LoggerInternal.d("SearchActivity -> onFocusChange hasFocus.");
                    }
                    SoftInputKeyboardUtil.show(SearchActivity.this, mEdSearch);
                } else {
                    SoftInputKeyboardUtil.hide(SearchActivity.this, mEdSearch);
                }
                // Focus changes rerun the text logic: gaining focus with text shows suggestions,
                // and losing it hides the clear icon without changing the page.
                afterEdSearchTextChanged();
            }
        });
        // 输入框按键监听
        mEdSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isProcessed = false;
                // Only the key-down is handled, so one press of Enter or Search starts one search;
                // the key-down is consumed even when the query is blank.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {

                    if (LoggerInternal.isShowLog()) {
                        LoggerInternal.i(
                                "SearchActivity -> keyCode : " + keyCode + event.getAction());
                    }
                    final String query = mEdSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(query)) {
                        doSearch(query, SearchResultFragment.FROM_SEARCH);
                    }
                    isProcessed = true;
                }
                return isProcessed;
            }
        });

        mEdSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores focusability that the cancel button may have removed, then puts the
                // caret at the end of the text.
                mEdSearch.setFocusable(true);
                mEdSearch.setFocusableInTouchMode(true);
                mEdSearch.requestFocus();
                mEdSearch.setSelection(mEdSearch.getText().length());
                BQLogAgent.onEvent("js_5_1_0");
            }
        });
    }

    /**
     * Examples: "ab" in a focused box shows suggestions and passes "ab" to the suggestion
     * fragment; "  " trims to empty and shows history; text in an unfocused box, as right after
     * doSearch, leaves the page unchanged. The button and clear icon are updated in every case.
     */
    private void afterEdSearchTextChanged() {
        if (LoggerInternal.isShowLog()) {
            LoggerInternal.d(TAG, "afterEdSearchTextChanged: ");
        }
        final String query = mEdSearch.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            changeToStatus(STATUS_HISTORY);
        } else if (mEdSearch.isFocused()) {
            changeToStatus(STATUS_SUGGESTION);
            ftSuggestion.updateSuggestion(query);
        }
        updateSearchBarStatus();
    }

    /**
     * An empty box makes the button a cancel button and a non-empty one a search button; the tag
     * set here is what the button's click handler acts on. The clear icon shows only for non-empty
     * text in a focused box.
     */
    private void updateSearchBarStatus() {
        String content = mEdSearch.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            mTvSearchBtn.setText(R.string.Commons_Cancel);
            mTvSearchBtn.setTag("cancel");
        } else {
            mTvSearchBtn.setText(R.string.Commons_Search);
            mTvSearchBtn.setTag("search");
        }
        if (!TextUtils.isEmpty(content) && mEdSearch.isFocused()) {
            mImClear.setVisibility(View.VISIBLE);
        } else {
            mImClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
