/*
 * Implements SearchApi with EasyHttp GET requests whose responses are parsed as JSON and delivered
 * asynchronously to the given callback. Only the hot-word request attaches the Context as its
 * request tag; the other two methods do not use it.
 */
package com.evrovan.lightreader.reader.network;

import android.content.Context;

import com.evrovan.lightreader.app.ApiConsts;
import com.taltevel.common.async.http.builder.Callback;
import com.taltevel.common.async.http.builder.EasyHttp;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SearchApiImpl implements SearchApi {

    @Override
    public void getSearchHotwords(Context tag, Callback callBack) {

        EasyHttp.get(ApiConsts.HOTWORDS_API)
                .tag(tag)
                .callForJson()
                .async(callBack);
    }

    @Override
    public void getSuggestions(Context tag, String query, Callback<JSONObject> callBack) {

        try {
            // The query is URL-encoded as UTF-8 and appended to the base. If encoding throws (a
            // null query does), the error is printed and the callback is never called.
            EasyHttp.get(ApiConsts.SUGGESTION_API + URLEncoder.encode(query, "utf-8"))
                    .callForJson()
                    .async(callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getSuggestNovelList(Context tag, int pageSize, String type, Callback<JSONObject> callBack) {

        try {
            // Builds the query string directly; for example, type "male" and pageSize 10 append
            // "type=male&pageSize=10". type is appended without encoding.
            String url = ApiConsts.SUGGEST_NOVEL_API
                    + "type=" + type
                    + "&pageSize=" + pageSize;

            EasyHttp.get(url)
                    .callForJson()
                    .async(callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
