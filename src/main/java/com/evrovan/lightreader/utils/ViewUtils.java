package com.evrovan.lightreader.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * View 相关的工具方法
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * While the trigger is pressed, every view in views shows its pressed state too, e.g. the
     * popup's arrow together with the first menu item next to it. Touches still reach the
     * trigger's own click handling.
     */
    public static void bindClickState(View trigger, final View[] views) {
        if (trigger == null || views == null) {
            return;
        }
        trigger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        setPressed(views, true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setPressed(views, false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private static void setPressed(View[] views, boolean pressed) {
        for (View view : views) {
            if (view != null) {
                view.setPressed(pressed);
            }
        }
    }

    /**
     * 如果 view 已有父容器，先从父容器中移除
     */
    public static void removeParentIfExist(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
