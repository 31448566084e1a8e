/*
 * Ranking tab: a web-view fragment that loads the rank URL and turns on the shared title bar from
 * the base layout. The title bar's left icon is hidden, the middle shows the rank title and the
 * right icon opens search.
 */
package com.evrovan.lightreader.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.reader.search.SearchActivity;

public class RankFragment extends WebViewFragment {
    private String url = ApiConsts.URL_RANK;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here rather than in onCreateView, so the web view from the base layout already
        // exists and the activity is attached.
        loadUrl(url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View titleBar = view.findViewById(R.id.common_title_bar);
        titleBar.setVisibility(View.VISIBLE);
        initHeader(titleBar);
        return view;
    }

    private void initHeader(View layoutView) {
        ImageView imBack = (ImageView) layoutView.findViewById(R.id.im_title_left);
        // INVISIBLE rather than GONE keeps the icon's space, so the title keeps its place in the
        // bar.
        imBack.setVisibility(View.INVISIBLE);
        TextView tvTitle = (TextView) layoutView.findViewById(R.id.tv_title_middle);
        ImageView imSearch = (ImageView) layoutView.findViewById(R.id.im_title_right);

        tvTitle.setText(R.string.rank);
        imSearch.setImageResource(R.drawable.icon_search);
        imSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.gotoSearchActivity(RankFragment.this.getActivity());
            }
        });
    }
}
