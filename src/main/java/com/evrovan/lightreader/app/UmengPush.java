/*
 * Registers the app for push delivery and saves the device token on success. It routes taps on
 * custom notifications through dealPushMsg, which parses a JSON payload and opens either the
 * search screen or a topic screen as a new task. finishWithIfGotoMain lets a screen reached this
 * way reopen MainActivity when it is the only tracked activity.
 */
package com.evrovan.lightreader.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evrovan.lightreader.home.MainActivity;
import com.evrovan.lightreader.reader.NovelTopicActivity;
import com.evrovan.lightreader.reader.search.SearchActivity;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class UmengPush {
    /**
     * The type codes read from the top-level "type" field; dealPushMsg handles only these two.
     */
    public final static int TYPE_SEARCH = 1;//跳转搜索页,key:query
    public final static int TYPE_TOPIC = 2;//跳转专题页,key:title,url

    public static void init(Application app) {
        PushAgent mPushAgent = PushAgent.getInstance(app);

        mPushAgent.register(new IUmengRegisterCallback() {
            // The token overwrites any earlier one under UMENT_PUSH_DEVICE_TOKEN.
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回deviceToken deviceToken是推送消息的唯一标志
                NovelLightPreference.getInstance().putString(NovelLightPreference.UMENT_PUSH_DEVICE_TOKEN, deviceToken);
            }

            // A failed registration is ignored; the stored token stays as it was.
            @Override
            public void onFailure(String s, String s2) {

            }
        });

        //设置通知的打开方式和事件做动作处理
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

            // Only the custom payload string is used; the rest of the message is ignored.
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                String msg = uMessage.custom;
                dealPushMsg(context, msg);
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
        // Follows the app-wide debug switch at the time init runs.
        mPushAgent.setDebugMode(Consts.DEBUG);
    }

    public static void dealPushMsg(Context context, String msg) {
        // Expects a payload such as {"type":1,"push_msg":{"query":"abc"}} or
        // {"type":2,"push_msg":{"title":"t","url":"u"}}; type sits at the top level, not inside
        // push_msg. Bad JSON, a missing key or a null msg is caught and does nothing.
        try {
            JSONObject jo = new JSONObject(msg);
            JSONObject joPush = jo.getJSONObject("push_msg");
            int type = jo.getInt("type");
            // Unknown types are dropped before the switch, so its default branch is never reached.
            if (isSupportType(type)) {
                switch (type) {
                    case TYPE_SEARCH:
                        String query = joPush.getString("query");
                        SearchActivity.gotoSearchActivityWithNewTask(context, query, "9");
                        break;
                    case TYPE_TOPIC:
                        String title = joPush.getString("title");
                        String url = joPush.getString("url");
                        NovelTopicActivity.goToTopicActivityWithNewTask(context, url, title);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Opens MainActivity on the recommend tab when the app has exactly one tracked activity and
     * that root is not MainActivity; it does not itself finish the given activity.
     */
    public static void finishWithIfGotoMain(Activity activity) {
        //当前应用只有一个Activity时,需要重新显示MainActivity

        if (NovelLightApplication.getInstance().getActivityListSize() == 1 &&
                !(NovelLightApplication.getInstance().getRootActivity() instanceof MainActivity)) {
            MainActivity.goActivity(activity, MainActivity.TAB_RECOMMEND, false);
        }
    }

    /**
     * True only for the two supported type codes.
     */
    private static boolean isSupportType(int type) {
        return type == TYPE_SEARCH || type == TYPE_TOPIC;
    }
}
