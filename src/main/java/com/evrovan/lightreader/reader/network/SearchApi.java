/*
 * Declares asynchronous search requests for hot words, query suggestions and recommended novels,
 * each delivering a JSON response through a Callback and taking a Context.
 */
package com.evrovan.lightreader.reader.network;

import android.content.Context;

import com.taltevel.common.async.http.builder.Callback;

import org.json.JSONObject;

public interface SearchApi {

    public void getSearchHotwords(Context tag, Callback<JSONObject> callBack);

    public void getSuggestions(Context tag, String query, Callback<JSONObject> callBack);

    /**
     * 推荐小说
     *
     * @param tag
     * @param type 性别类型
     * @param pageSize   取几条数据
     * @param callBack
     */
    public void getSuggestNovelList(Context tag, int pageSize, String type, Callback<JSONObject> callBack);


}
