/*
 * Shows and hides the soft keyboard through InputMethodManager. Showing needs the view focused
 * first, hiding works through the view's window token, and the Activity form picks the focused
 * view or else the decor view.
 */
package com.taltevel.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的显示与隐藏
 */
public class SoftInputKeyboardUtil {

    public static void show(Context context, View view) {
        // The input method shows only for a focused view, so focus is requested before asking.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hide(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard of whatever view of the activity has focus.
     */
    public static void hide(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token to hide by.
        hide(activity, view != null ? view : activity.getWindow().getDecorView());
    }
}
