/*
 * Base activity that keeps its own lifecycle state and reports lifecycle events to the push and
 * analytics agents and to the application's activity list. onCreate registers the activity with
 * the application and onDestroy removes it again. onResume and onPause toggle the front flag and
 * open and close an analytics page named after the concrete class. Subclasses take the back key by
 * overriding onBackKeyDown, and close through helpers that pair finish with a transition
 * animation.
 */
package com.evrovan.lightreader.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the concrete subclass's simple name, so it is null before onCreate has
     * run.
     */
    public String TAG;

    /**
     * Set only in onDestroy and never cleared; isDestroyed2 reads it.
     */
    private boolean mIsDestroyed = false;

    private boolean mIsActiveInFront = false;

    public boolean isDestroyed2() {
        return mIsDestroyed;
    }

    public boolean isFinishOrDestroy() {
        // True once finish has been called or onDestroy has run, so callers can skip work on an
        // activity that is going away.
        return isFinishing() || isDestroyed2();
    }

    public boolean isActiveInFront() {
        return mIsActiveInFront;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        PushAgent.getInstance(this).onAppStart();
        NovelLightApplication.getInstance().addActivityToList(this);
        BQLogAgent.onCreate(this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        BQLogAgent.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BQLogAgent.onStop();
    }


    @Override
    protected void onResume() {
        mIsActiveInFront = true;
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    protected void onPause() {
        mIsActiveInFront = false;
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
        NovelLightApplication.getInstance().removeActivityFromList(this);
        BQLogAgent.onDestroy(this);
        BQLogAgent.onBroadcastReceive();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so the default handling does not run; other
            // keys, or false, fall through to super.
            if (onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean onBackKeyDown() {
        return false;
    }

    public void finishWithDefaultAnim() {
        this.finish();
        // Called after finish so it applies to this closing transition: the first resource
        // animates the activity coming back, the second this one leaving.
        overridePendingTransition(R.anim.activity_scale2, R.anim.activity_out_to_right);
    }

    public void finishWith2BottomAnim(){
        this.finish();
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_bottom);
    }

    public void finishWith2RightAnim(){
        this.finish();
        overridePendingTransition(R.anim.activity_no_move, R.anim.activity_out_to_right);
    }

}
