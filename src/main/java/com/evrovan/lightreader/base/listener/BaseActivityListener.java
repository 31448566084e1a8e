/*
 * Lets a helper object act as a Context for a BaseActivity and forward activity-level calls to it.
 * Subclasses must answer activity results, and file-chooser requests are declined unless a
 * subclass overrides that callback.
 */
package com.evrovan.lightreader.base.listener;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.ValueCallback;

import com.evrovan.lightreader.base.BaseActivity;

public abstract class BaseActivityListener extends ContextWrapper {

    protected BaseActivity act;

    public BaseActivityListener(BaseActivity act) {
        // Passing the activity to super makes it the base context, so inherited Context calls
        // resolve against the activity.
        super(act);
        this.act = act;
    }

    //一些回调
    public boolean handleOpenFileChooserEvent(ValueCallback<Uri> uploadMsg, String acceptType) {
        // The default declines the request by returning false; subclasses override this to consume
        // uploadMsg.
        return false;
    }

    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public void startActivityForResult(Intent intent, int requestCode) {
        act.startActivityForResult(intent, requestCode);
    }

    public LayoutInflater getLayoutInflater() {
        return act.getLayoutInflater();
    }
}
