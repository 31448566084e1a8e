/*
 * Shows hotwords in a paged flow layout and the stored search history as a list, and sends a
 * tapped entry to the host through ISearchBoxInter.doSearch with a source constant for hotwords or
 * history. Hotwords are read once when the view is built; the history is read from
 * SearchHistoryTable when the view is built, on every resume and whenever the fragment is shown
 * again after being hidden. Deleting one entry or clearing all updates both the views and the
 * table, and the history section is hidden whenever it has no rows.
 */
package com.evrovan.lightreader.reader.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.base.BaseFragment;
import com.evrovan.lightreader.base.OnClickHelper;
import com.evrovan.lightreader.utils.UmengUtils;
import com.evrovan.lightreader.view.FlowLayout;
import com.taltevel.common.util.ListUtils;

import java.util.List;
import java.util.Random;

public class SearchHistoryFragment extends BaseFragment {
    private ViewGroup mHistoryContainer;
    private View mChangeHotWordBtn;
    private FlowLayout mHotwordsContainer;
    private ViewGroup mHistoryRootView;
    private ViewGroup mHotwordRootView;

    private List<SearchRecord> mSearchRecords;
    private ISearchBoxInter searchListener;
    /**
     * Text colors for hotwords; getHotwordsTextView picks one with nextInt(3), so the array must
     * keep three entries.
     */
    private int[] mHotwordBgArray = new int[]{R.color.text_1e76c1, R.color.text_d75368, R.color.text_2f9187};
    private List<String> mHotwords;
    /**
     * Set once the views exist; onHiddenChanged can arrive before that, and refreshHistoryList
     * would then touch null views.
     */
    private boolean isInitView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ISearchBoxInter; otherwise this cast throws
        // ClassCastException.
        searchListener = (ISearchBoxInter) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_history, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the fragment resumes so it matches the table.
        refreshHistoryList();
    }

    private void initView(View v) {
        initHotwordLayout(v);
        initHistoryList(v);
        isInitView = true;
    }

    private void initHotwordLayout(View v) {
        mHotwordRootView = (ViewGroup) v.findViewById(R.id.view_search_hotword_rootview);
        mChangeHotWordBtn = v.findViewById(R.id.ll_search_history_change);
        OnClickHelper.setPreventFastClickListener(mChangeHotWordBtn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHotwordsContainer.nextPage();
                UmengUtils.trackCustomEvent(EventIDConsts.SEARCH_HOTWORD_SWITCH);
            }
        });

        mHotwordsContainer = (FlowLayout) v.findViewById(R.id.fl_search_hotwords_container);
        // Hotwords are fetched only here, when the view is created; later visits to the page reuse
        // these views.
        mHotwords = HotwordManager.getHotWords();
        if (!ListUtils.isEmpty(mHotwords)) {
            for (final String item : mHotwords) {
                View textView = getHotwordsTextView(item);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int clickPos = mHotwordsContainer.getPos(view);
                        int currPageNum = mHotwordsContainer.getTotalPageNum();
                        if (searchListener != null) {
                            searchListener.doSearch(item, SearchResultFragment.FROM_HOTWORD);
                        }

                    }
                });
                mHotwordsContainer.addView(textView);
            }
        } else {
            // The whole hotword section goes, with its header and change button.
            mHotwordRootView.setVisibility(View.GONE);
        }
    }

    private void initHistoryList(View v) {
        mHistoryRootView = (ViewGroup) v.findViewById(R.id.view_search_history_rootview);
        mHistoryContainer = (ViewGroup) v.findViewById(R.id.ll_search_history_container);
        // Initial build; refreshHistoryList later repeats it after emptying the container.
        mSearchRecords = SearchHistoryTable.getInstance().getSearchRecordList();
        View clearView = v.findViewById(R.id.ll_search_history_clear);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The table is cleared before the views, then the section is hidden since nothing
                // is left.
                SearchHistoryTable.getInstance().clearSearchRecordFromDB();
                mHistoryContainer.removeAllViews();
                mHistoryContainer.requestLayout();
                mHistoryRootView.setVisibility(View.GONE);
            }
        });

        if (!ListUtils.isEmpty(mSearchRecords)) {
            for (int i = 0; i < mSearchRecords.size(); i++) {
                SearchRecord searchRecord = mSearchRecords.get(i);
                // Only the last entry gets true, hiding its divider; with 3 records the dividers
                // of rows 0 and 1 stay visible.
                View item = getHistoryItemView(searchRecord, i == mSearchRecords.size() - 1);
                mHistoryContainer.addView(item);
            }
        } else {
            mHistoryRootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isInitView) {
            refreshHistoryList();
        }
    }

    public void refreshHistoryList() {
        // Old rows are removed first so the rebuild does not add duplicates.
        mHistoryContainer.removeAllViews();
        mSearchRecords = SearchHistoryTable.getInstance().getSearchRecordList();
        if (!ListUtils.isEmpty(mSearchRecords)) {
            // Made visible again because a clear or a delete may have hidden it earlier.
            mHistoryRootView.setVisibility(View.VISIBLE);
            for (int i = 0; i < mSearchRecords.size(); i++) {
                SearchRecord searchRecord = mSearchRecords.get(i);
                View item = getHistoryItemView(searchRecord, i == mSearchRecords.size() - 1);
                mHistoryContainer.addView(item);
            }
        } else {
            mHistoryRootView.setVisibility(View.GONE);
        }
    }

    private View getHotwordsTextView(String hotword) {
        View item = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_suggestion_hotwords, null);
        TextView name = (TextView) item.findViewById(R.id.tv_name);
        Random rd = new Random();
        name.setTextColor(getResources().getColor(mHotwordBgArray[rd.nextInt(3)]));
        name.setText(hotword);
        return item;
    }

    private View getHistoryItemView(final SearchRecord searchRecord, boolean isHideDivider) {
        final View item = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_search_history, mHistoryRootView, false);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchListener != null) {
                    searchListener
                            .doSearch(searchRecord.getSearchText(),
                                    SearchResultFragment.FROM_HISTORY);
                }
            }
        });
        TextView tvName = (TextView) item.findViewById(R.id.tv_search_history_item);
        tvName.setText(searchRecord.getSearchText());
        ImageView imDelete = (ImageView) item.findViewById(R.id.im_search_history_delete);
        imDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // removeViewInLayout does not request a layout itself, hence the explicit
                // requestLayout.
                mHistoryContainer.removeViewInLayout(item);
                mHistoryContainer.requestLayout();
                if (mHistoryContainer.getChildCount() == 0) {
                    mHistoryRootView.setVisibility(View.GONE);
                }

                // Removes every row holding this text from the table, not only this view's row.
                SearchHistoryTable.getInstance().deleteSearchRecord(searchRecord.getSearchText());
            }
        });
        View divider = item.findViewById(R.id.divider);
        divider.setVisibility(isHideDivider ? View.GONE : View.VISIBLE);
        return item;
    }
}
