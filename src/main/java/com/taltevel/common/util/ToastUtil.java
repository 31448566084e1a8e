/*
 * Shows Android toasts from a Context or an attached Fragment while reusing a single Toast. Every
 * public overload ends in internalShow, which keeps the last Toast and a weak reference to the
 * Context that made it in static fields shared by all callers. A call with that same Context only
 * swaps the text of the cached Toast; a different Context builds a new one.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * toast提示工具类
 *
 */
public class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Held weakly so the cache does not keep the Context alive; once it is collected, get()
     * returns null and the next call builds a new Toast.
     */
    private static WeakReference<Context> REFCONTEXT = null;
    /**
     * Only reused while REFCONTEXT still points to the very Context it was made with.
     */
    private static Toast TOAST = null;

    public static void showShort(Fragment fragment, int resID) {
        // A detached fragment has no activity, so the call is dropped silently.
        if (null == fragment || null == fragment.getActivity()) {
            return;
        }
        internalShow(fragment.getActivity(), fragment.getActivity().getString(resID), Toast.LENGTH_SHORT);
    }

    public static void showShort(Fragment fragment, String msg) {
        if (null == fragment || null == fragment.getActivity()) {
            return;
        }
        internalShow(fragment.getActivity(), msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Fragment fragment, int resID) {
        if (null == fragment || null == fragment.getActivity()) {
            return;
        }
        internalShow(fragment.getActivity(), fragment.getActivity().getString(resID), Toast.LENGTH_LONG);
    }

    public static void showLong(Fragment fragment, String msg) {
        if (null == fragment || null == fragment.getActivity()) {
            return;
        }
        internalShow(fragment.getActivity(), msg, Toast.LENGTH_LONG);
    }

    public static void showShort(Context context, int resID) {
        if (null == context) {
            return;
        }

        // The null check must come before getString, which needs a live context.
        showShort(context, context.getString(resID));
    }

    public static void showShort(Context context, String msg) {
        internalShow(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        internalShow(context, msg, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resID) {
        // context.getString runs before internalShow's null check, so a null context throws here.
        internalShow(context, context.getString(resID), Toast.LENGTH_LONG);
    }

    public static void show(Context context, int resID, int duration) {
        internalShow(context, context.getString(resID), duration);
    }

    public static void show(Context context, String msg, int duration) {
        internalShow(context, msg, duration);
    }

    private static void internalShow(Context context, String msg, int duration) {
        if (null == context) {
            return;
        }

        try {
            // Reference equality, not equals; when the Toast is reused, the new duration argument
            // is ignored and the first duration stays.
            if (null != REFCONTEXT && null != REFCONTEXT.get() && REFCONTEXT.get() == context
                    && null != TOAST) {
                TOAST.setText(msg);
            } else {
                REFCONTEXT = new WeakReference<Context>(context);
                TOAST = Toast.makeText(context, msg, duration);
            }
            // Any Throwable from building or showing the toast is swallowed, so a failure to show
            // is silent.
            TOAST.show();
        } catch (Throwable t) {
        }
    }
}
