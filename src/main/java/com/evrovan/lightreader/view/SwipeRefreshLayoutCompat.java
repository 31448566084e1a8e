/*
 * Watches the touch stream in onInterceptTouchEvent. It records the down position and compares
 * each move against it. Once the gesture counts as sideways, the layout stops intercepting for the
 * rest of that gesture. All other events still go through SwipeRefreshLayout's own interception.
 */
package com.evrovan.lightreader.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 下拉刷新：横向滑动（如网页里的轮播图）不触发刷新
 *
 * A SwipeRefreshLayout that leaves a gesture to its child once it moves more sideways than down,
 * so a page's horizontal scrolling is not taken for a pull.
 */
public class SwipeRefreshLayoutCompat extends SwipeRefreshLayout {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mHorizontalDrag;

    public SwipeRefreshLayoutCompat(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHorizontalDrag) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // Sideways requires both more than the touch slop horizontally and more horizontal
                // than vertical travel. With slop 16, dx 20 and dy 12 counts, while dx 20 and dy
                // 25 does not.
                if (dx > mTouchSlop && dx > dy) {
                    mHorizontalDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared on up or cancel as well as on down, so the flag never carries over into
                // the next gesture.
                mHorizontalDrag = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
