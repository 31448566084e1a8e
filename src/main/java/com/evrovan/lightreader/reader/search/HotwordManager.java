/*
 * Supplies search hot words from a JSON file in the app cache directory. getHotWords starts an
 * asynchronous network request and at once returns the words parsed from whatever file already
 * exists, so a call returns data saved by an earlier response, not by the one it just started. The
 * response body is written to the file in doInBackgroundAfterNetwork. File reads and writes are
 * synchronized on the class so they do not interleave.
 */
package com.evrovan.lightreader.reader.search;

import android.text.TextUtils;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.reader.NovelApiHolder;
import com.taltevel.common.async.http.builder.CallbackEx1;
import com.taltevel.common.async.http.builder.IResponse;
import com.taltevel.common.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotwordManager {

    private static final String CACHE_FILE_NAME = "hotwordsjson";
    /**
     * Ten minutes in milliseconds (1000 × 60 × 10 = 600 000), compared in isOutDate against the
     * time stored under "hotwords_update_time".
     */
    static final long VALID_PERIOD = 1000 * 60 * 10;

    public static List<String> getHotWords() {
        requestHotwords();
        return getCacheItems();
    }

    private static void requestHotwords() {

        NovelApiHolder.getSearchApi().getSearchHotwords(NovelLightApplication.getInstance(), new CallbackEx1<JSONObject>() {

            // Does nothing; the response is handled in doInBackgroundAfterNetwork instead.
            @Override
            public void onSuccess(IResponse<JSONObject> response) {

            }

            @Override
            public void doInBackgroundAfterNetwork(IResponse<JSONObject> response) {
                // Writes the raw body with append false, so each response replaces the previous
                // file.
                saveJson(response.body().toString());
            }

            // A failed request leaves the old file in place, so getHotWords keeps returning the
            // earlier words.
            @Override
            public void onFail(IResponse<JSONObject> response) {

            }

        });
    }

    private static List<String> getCacheItems() {

        String json = readJson();
        // Empty or absent content returns null rather than an empty list.
        return TextUtils.isEmpty(json) ? null : parseResponseFromJson(json);
    }

    private static boolean isOutDate() {
        long cacheTime = NovelLightPreference.getInstance().getLong("hotwords_update_time", 0);
        // With no stored time, the default 0 makes the cache always count as out of date.
        return (System.currentTimeMillis() - cacheTime) > VALID_PERIOD;
    }

    private static String getFilePath() {
        return NovelLightApplication.getInstance().getCacheDir() + File.separator
                + CACHE_FILE_NAME;
    }

    private static synchronized String readJson() {
        return IOUtils.readStringFromFile(getFilePath());
    }

    private static synchronized void saveJson(String json) {
        IOUtils.writeFile(getFilePath(), json, false);
    }

    private static List<String> parseResponseFromJson(String jsonString) {

        List<String> hotwords = new ArrayList<>();

        try {
            // Expects a shape such as {"hots":{"item_l":[{"title":"..."}]}}. Each title becomes
            // one word, in array order.
            JSONArray jaHotwords = new JSONObject(jsonString)
                    .getJSONObject("hots")
                    .getJSONArray("item_l");

            for (int i = 0; i < jaHotwords.length(); i++) {

                String item = jaHotwords.getJSONObject(i).getString("title");

                if (item != null) hotwords.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse error discards the words already collected, so the caller gets null rather
            // than a partial list.
            hotwords = null;
        }

        return hotwords;
    }

}
