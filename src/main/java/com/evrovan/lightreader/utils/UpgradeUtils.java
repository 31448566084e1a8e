/*
 * Fetches an update description from a fixed URL on a background thread, parses it, and hands the
 * result to a callback on the main thread. getUpgradeInfo queues the request on the shared
 * single-thread executor and reads the response body as UTF-8 text. It then posts a runnable to a
 * main-looper Handler, which runs parseUpgradeInfo and the callback there. If the network step or
 * the parsing throws, the exception is printed and the callback is never called, so callers get no
 * signal of failure.
 */
package com.evrovan.lightreader.utils;

import android.os.Handler;
import android.os.Looper;

import com.evrovan.translator.utils.HttpUtils;
import com.taltevel.common.util.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UpgradeUtils {

    private static String url = "https://updates.example/update_config/update.json";

    /**
     * One worker thread serves every call, so overlapping requests run one after another in
     * submission order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static void getUpgradeInfo(final Callback callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpUtils.getDefaultConnection(url, new HashMap<String, String>());
                    conn.connect();
                    final String result = IOUtils.inputStream2String(conn.getInputStream(), "utf-8");
                    // Posting to the main looper puts both parsing and the callback on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // An exception from parsing or from the callback itself is caught
                                // here and only printed.
                                callback.onResponse(parseUpgradeInfo(result));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects a top-level "data" object holding an int version_code and the strings download_url1
     * and description; a missing key or wrong type makes JSONObject throw.
     */
    private static UpgradeInfo parseUpgradeInfo(String result) throws Exception{
        JSONObject jsUpgrade = new JSONObject(result);
        UpgradeInfo upgradeInfo = new UpgradeInfo();
        upgradeInfo.versionCode = jsUpgrade.getJSONObject("data").getInt("version_code");
        upgradeInfo.url = jsUpgrade.getJSONObject("data").getString("download_url1");
        upgradeInfo.desc = jsUpgrade.getJSONObject("data").getString("description");
        return upgradeInfo;
    }


    public interface Callback {
        void onResponse(UpgradeInfo upgradeInfo);
    }

    public static class UpgradeInfo {
        public int versionCode;
        public String url;
        public String desc;
    }
}
