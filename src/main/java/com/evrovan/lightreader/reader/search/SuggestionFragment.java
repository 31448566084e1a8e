/*
 * Lists suggestion strings from the search API for the text in the host's search box, and turns a
 * tap on one into a search. The host Activity must implement ISearchBoxInter, which onAttach
 * stores. updateSuggestion works only after onCreateView, because the list and adapter are created
 * there. It empties the list, records the query and requests suggestions, whose parsed strings
 * replace the list if the reply still matches the query. Tapping an entry calls the host's
 * doSearch with FROM_SUGGESTION.
 */
package com.evrovan.lightreader.reader.search;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseFragment;
import com.evrovan.lightreader.reader.NovelApiHolder;
import com.taltevel.common.async.http.builder.CallbackEx2;
import com.taltevel.common.async.http.builder.IResponse;
import com.taltevel.common.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    /**
     * Backing list for the adapter. It is created in initRecyclerView and changed only by
     * updateSuggestion and its reply.
     */
    private List<String> mDatas;
    private SuggestionAdapter mAdapter;
    /**
     * Latest query passed to updateSuggestion. It drops stale replies and also picks the text to
     * highlight in each row.
     */
    private String mCurrentQuery;

    private ISearchBoxInter searchListener;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host Activity that does not implement ISearchBoxInter makes this cast throw
        // ClassCastException.
        searchListener = (ISearchBoxInter) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_search_suggestion, container, false);
        initView(layoutView);
        return layoutView;
    }

    private void initView(View layoutView) {
        initRecyclerView(layoutView);
    }

    private void initRecyclerView(View layoutView) {
        // The list starts empty, so nothing is drawn until a reply fills it.
        mDatas = new ArrayList<String>();
        mRecyclerView = (RecyclerView) layoutView.findViewById(R.id.rv_search_history_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new SuggestionAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.MyViewHolder>{

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.adapter_search_history, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // textStr is final so the click listener below searches for this row's text, captured
            // at bind time.
            final String textStr = mDatas.get(position);
            SpannableStringBuilder builder = new SpannableStringBuilder(textStr);
            // Only the first case-sensitive match of the query is coloured. For the item "abcabc"
            // and the query "bc", indexOf gives 1 and the span covers 1 to 3. No match, or an
            // empty query, leaves the text plain.
            if(!TextUtils.isEmpty(mCurrentQuery)) {
                int start = textStr.indexOf(mCurrentQuery);
                if(start > -1) {
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#1e76c1"));
                    builder.setSpan(span, start, start + mCurrentQuery.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            holder.tvTitle.setText(builder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(searchListener != null) {
                        searchListener.doSearch(textStr, SearchResultFragment.FROM_SUGGESTION);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            View itemView;
            TextView tvTitle;
            public MyViewHolder(View view) {
                super(view);
                itemView = view;
                tvTitle = (TextView) view.findViewById(R.id.tv_search_suggestion_item);
            }
        }
    }

    /**
     * Clearing and notifying first removes the old query's entries at once, and the list stays
     * empty if the request fails. mCurrentQuery is set before the request so each reply is checked
     * against the newest query.
     */
    public void updateSuggestion(final String query) {
        mDatas.clear();
        mAdapter.notifyDataSetChanged();

        mCurrentQuery = query;

        NovelApiHolder.getSearchApi().getSuggestions(getActivity(), query, new CallbackEx2<JSONObject, List>() {
            @Override
            public List doInBackgroundAfterNetwork(IResponse<JSONObject> response) {
                // The parsed list, which may be null, is what onSuccess later receives as data.
                return parseSuggestionList(response.body());
            }

            @Override
            public void onSuccess(IResponse<JSONObject> response, List data) {
                try {
                    String original = response.body().getString("searchquery");
                    // Entries are shown only when the reply's searchquery equals the query now
                    // in the box (mCurrentQuery), so a late reply for an older query is dropped.
                    // They replace the list, so two replies for the same query (typed twice, or
                    // with a trailing space) do not list it twice.
                    // A reply with no searchquery field throws here, and the list is not notified.
                    if(original.equals(mCurrentQuery)) {
                        mDatas.clear();
                        if(ListUtils.isNotEmpty(data)) {
                            mDatas.addAll(data);
                        }
                    }
                    // This runs for stale replies too, where it only redraws the list unchanged.
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(IResponse response) {

            }
        });
    }

    /**
     * Returns null, not an empty list, when the suggestion array is empty or when reading it
     * throws JSONException. onSuccess guards against this with ListUtils.isNotEmpty.
     */
    private List<String> parseSuggestionList(JSONObject jo){
        List<String> datas = null;
        try {
            JSONArray jaSugg = jo.getJSONArray("suggestion");
            if(jaSugg.length()>0){
                datas = new ArrayList<String>();
                for(int i=0; i<jaSugg.length(); i++){
                    datas.add(jaSugg.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }
}
