/*
 * A FrameLayout that calls SoftInputKeyboardUtil.hide for each touch event dispatched to it, then
 * passes the event on to normal dispatch, so children still receive every touch.
 */
package com.evrovan.lightreader.reader.search;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.taltevel.common.util.SoftInputKeyboardUtil;

public class HideKeyboardFrameLayout extends FrameLayout {

    /**
     * The constructor's context, kept for the hide call on each touch.
     */
    private Context mContext;

    public HideKeyboardFrameLayout(Context context) {
        super(context);
        mContext = context;
    }

    public HideKeyboardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public HideKeyboardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HideKeyboardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every event, moves included, before any child sees it. The dispatch result is
        // returned unchanged.
        SoftInputKeyboardUtil.hide(mContext, this);
        return super.dispatchTouchEvent(ev);
    }
}
