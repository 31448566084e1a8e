/*
 * Recommend tab: a web-view fragment for the recommend URL with pull-to-refresh. It asks the page
 * to redraw its shelf area whenever the fragment resumes or is shown again.
 */
package com.evrovan.lightreader.home;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.evrovan.lightreader.app.ApiConsts;

public class RecommendFragment extends WebViewFragment {
    private String url = ApiConsts.URL_RECOMMEND;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadUrl(url);
        setPullToRefreshEnable(true);
    }

    @Override
    public void onResume() {
        refreshShelfData();
        super.onResume();
    }

    /**
     * MainActivity switches tabs by hide and show, which does not resume the fragment, so this
     * refresh is needed for changes made while another tab was on screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshShelfData();
        }
    }

    public void refreshShelfData() {
        // Calls the page's JavaScript function "refreshShelf" with an empty argument, on the UI
        // thread.
        callJsOnUiTread("refreshShelf", "");
    }
}
