/*
 * Offers two click throttles: a listener wrapper that ignores further clicks on a view for 300 ms
 * after one is handled, and a shared check that flags a click arriving within 1800 ms of the last
 * accepted one.
 */
package com.evrovan.lightreader.base;

import android.os.Handler;
import android.view.View;

import com.taltevel.common.util.LoggerInternal;

public class OnClickHelper {

    private static class ClickWrapper {

        boolean click = false;
        View.OnClickListener listener;

        public ClickWrapper(View.OnClickListener listener) {
            this.listener = listener;
        }
    }

    public static void setPreventFastClickListener(final View view, View.OnClickListener listener) {
        final ClickWrapper clickWrapper = new ClickWrapper(listener);
        // The wrapper lives in the view's tag and is read back on every click, so the view's tag
        // must not be used for anything else.
        view.setTag(clickWrapper);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                final ClickWrapper clickWrapper = (ClickWrapper) view.getTag();
                if (clickWrapper == null) {
                    if (LoggerInternal.isShowLog()) {
                        LoggerInternal.w("View = " + view + ", getTag() 不是ClickWrapper, 而是" + view.getTag());
                    }
                    return;
                }

                if (!clickWrapper.click) {
                    clickWrapper.click = true;
                    // The flag is set before the listener runs and cleared 300 ms later on the
                    // calling thread's looper; taps in between are ignored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickWrapper.click = false;
                        }
                    }, 300);
                    clickWrapper.listener.onClick(clickView);
                }
            }
        });
    }

    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Only accepted clicks update lastClickTime: with clicks at 0, 1000 and 2000 ms, the
        // second returns true and the third, 2000 ms after the first, returns false.
        if (0 < timeD && timeD < 1800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
