/*
 * Template for starting an activity: subclasses build the intent, and startAct adds the new-task
 * flag when asked and launches it, or does nothing for a null intent.
 */
package com.evrovan.lightreader.base;

import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentBuilder {

    private boolean isNewTask;

    public BaseIntentBuilder setIsNewTask(boolean isNewTask){
        this.isNewTask = isNewTask;
        return this;
    }

    public void startAct(Context context){
        Intent intent = constructIntent(context);
        if(intent != null){
            if(isNewTask){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startAct(context, intent);
        }
    }

    /**
     * Kept as its own step so subclasses can change how the built intent is launched.
     */
    protected void startAct(Context context, Intent intent){
        context.startActivity(intent);
    }

    protected abstract Intent constructIntent(Context context);
}
