/*
 * Static entry points an app calls from its activity, service and broadcast callbacks; most of
 * them forward to the DataSend singleton once checkBQValues passes. onStart and onStop keep a
 * count of started activities under lock. The move from 0 to 1 fires startActivity on the
 * registered hook. The move from 1 to 0 uploads all pending data and then fires closeActivity.
 * onCreate and onDestroy maintain a list of live activities so that clearActivityTask can finish
 * them.
 */
package com.evrovan.bqdatacollect;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BQLogAgent { // Save Data and Send Data

    /**
     * Guarded by lock; onStart and onStop must be called in pairs, or the 0 and 1 transitions stop
     * lining up with the real foreground state.
     */
    private static int activeActivityCount = 0;
    public static Object lock = new Object();
    /**
     * Holds strong references to activities until onDestroy removes them.
     */
    private static List<Activity> mActivityList = new LinkedList<Activity>();

    public static void onCreate(Activity act) {
        mActivityList.add(act);
    }

    public static void onStart() {
        synchronized (lock) {
            ++activeActivityCount;

            if (activeActivityCount == 1) {
                BQAnalysisConfig.SendStartAppCountInter startApp = BQAnalysisConfig.getStartAppCountInter();
                if(startApp != null){
                    startApp.startActivity();
                }
            }
        }  
        // Runs outside the lock, so every onStart sends a real-time TYPE_ACTIVE event, not only
        // the first.
        onEventRealTime(DataSend.TYPE_ACTIVE); // 实时发送
    }

    public static void onStop() {
        synchronized (lock) {
            --activeActivityCount;

            if (activeActivityCount == 0) {
                // The upload runs while lock is held and before the close hook fires.
                DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).uploadAllData();
            }
            
            if (activeActivityCount == 0) {
                BQAnalysisConfig.SendStartAppCountInter closeApp = BQAnalysisConfig.getStartAppCountInter();
                if(closeApp != null){
                    closeApp.closeActivity();
                }
            }
        }
    }

    public static void onDestroy(Activity act) {
        // remove drops only the first match, so an activity passed to onCreate twice stays listed
        // once after onDestroy.
        boolean isExist = mActivityList.contains(act);
        if (isExist) {
            mActivityList.remove(act);
        }
        onEventRealTime(DataSend.TYPE_ACTIVE);
    }

    public static void reportError(String error) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).reportError(error);
        }
    }

    private static void onEventRealTime(int index) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).sendDataRealTime(index);
        }
    }

    public static void onEvent(String actionName) {
        onEvent(actionName, "1");
    }

    public static void onEvent(String key, String value) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).sendData(key, value,
                    DataSend.TARGET_ULTRAMAN);
        }
    }
    
    public static void onEventOnline(String actionName) {
        onEventOnline(actionName, "1");
    }

    public static void onEventOnline(String key, String value) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).sendDataOnline(key, value,
                    DataSend.TARGET_ULTRAMAN);
        }
    }

    /**
     * Same path as onEvent, except that the data is routed to TARGET_CRASH_LOG.
     */
    public static void onEventCustom(String key, String value) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).sendData(key, value,
                    DataSend.TARGET_CRASH_LOG);
        }
    }
    
    /**
     * Skips checkBQValues, so calling this before init throws IllegalArgumentException from
     * getApplicationContext.
     */
    public static void uploadAllData(){
        DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).uploadAllData();
    }

    static void onEventSync(String key, String value) {
        if (checkBQValues()) {
            DataSend.getInstance(BQAnalysisConfig.getApplicationContext()).sendDataSync(key, value,
                    DataSend.TARGET_ULTRAMAN);
        }
    }

    /**
     * Before init, mAppKey is null, so appKeyNone short-circuits the check and skips the context
     * call that would otherwise throw.
     */
    private static boolean checkBQValues() {
        return (!BQAnalysisConfig.appKeyNone() && BQAnalysisConfig.getApplicationContext() != null);
    }

    /**
     * The list is not cleared here; each activity leaves it through its own onDestroy.
     */
    protected static void clearActivityTask() {
        Iterator<Activity> it = mActivityList.iterator();
        while (it.hasNext()) {
            Activity activity = it.next();
            activity.finish();
        }
    }
    
    
    /**
     * Service and broadcast callbacks send TYPE_PASSIVE real-time events and never touch the
     * activity count.
     */
    public static void onServiceCreate() {
        onEventRealTime(DataSend.TYPE_PASSIVE);
    }

    public static void onServiceStart() {
        onEventRealTime(DataSend.TYPE_PASSIVE);
    }

    public static void onServiceBind() {
        onEventRealTime(DataSend.TYPE_PASSIVE);
    }

    public static void onServiceDestory() {
        onEventRealTime(DataSend.TYPE_PASSIVE);
    }

    public static void onBroadcastReceive() { // 接收到广播的回调方法
        onEventRealTime(DataSend.TYPE_PASSIVE);
    }
}
