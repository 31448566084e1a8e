/*
 * Shows search results in a web view. doSearch saves the keyword and current time to the search
 * history table, loads the search URL with the encoded keyword and a source code, then tells the
 * host Activity, which must implement ISearchBoxInter. Each resume calls the page's
 * refreshNovelDetailPage script.
 */
package com.evrovan.lightreader.reader.search;

import android.app.Activity;

import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.home.WebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchResultFragment extends WebViewFragment {

    public static final String FROM_HISTORY = "-2",FROM_HOTWORD = "-1", FROM_SEARCH = "-3", FROM_SUGGESTION = "-4";

    String url = ApiConsts.URL_SEARCH;

    private ISearchBoxInter searchListener;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        searchListener = (ISearchBoxInter) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        callJsOnUiTread("refreshNovelDetailPage", "");
    }

    public void doSearch(String keyword, String curPageCode) {
        try {
            SearchHistoryTable.getInstance().insertOrUpdateSearchRecord(keyword, System.currentTimeMillis());
            // URLEncoder uses form encoding, so a space becomes +. curPageCode is one of the FROM_
            // constants, such as FROM_SUGGESTION sent by SuggestionFragment.
            loadUrl(url + URLEncoder.encode(keyword, "utf-8") + "&from=" + curPageCode);
            if(searchListener != null) {
                searchListener.onSearch(keyword);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }



}
