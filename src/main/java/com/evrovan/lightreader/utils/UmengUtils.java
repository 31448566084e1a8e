/*
 * Forwards analytics events and caught errors to MobclickAgent, using the application instance as
 * context. Each call is wrapped so that any Throwable from the agent is printed rather than passed
 * to the caller.
 */
package com.evrovan.lightreader.utils;

import com.evrovan.lightreader.app.NovelLightApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengUtils {

    /**
     * 自定义事件统计
     */
    public static void trackCustomEvent(String eventId) {
        try {
            MobclickAgent.onEvent(NovelLightApplication.getInstance(), eventId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件统计--携带属性值
     */
    public static void trackCustomKVEvent(String eventId, HashMap<String, String> map) {
        try {
            // map supplies the event's attribute pairs and is passed on as given.
            MobclickAgent.onEvent(NovelLightApplication.getInstance(), eventId, map);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义事件统计--携带时长（毫秒换算为秒）
     */
    public static void trackCustomEvent(String eventId, HashMap<String, String> map, long durationMillis) {
        try {
            // durationMillis is truncated to whole seconds, e.g. 2500 gives 2. Seconds outside
            // int range make Integer.valueOf throw, and the event is dropped.
            String duration = String.valueOf(durationMillis / 1000);
            MobclickAgent.onEventValue(NovelLightApplication.getInstance(), eventId, map, Integer.valueOf(duration));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void reportError(Throwable throwable) {
        try {
            // A failure while reporting is only printed, so callers can use this inside their own
            // catch blocks.
            MobclickAgent.reportError(NovelLightApplication.getInstance(), throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
