/*
 * Static helpers that answer JavaScript alert and confirm calls from a WebView with AlertDialogs
 * shown on a BaseActivity. Each public entry first checks that the activity is still usable; if it
 * is not, it cancels the page's result itself and returns true so the WebView treats the call as
 * handled. Otherwise the JsResult is wrapped so that button clicks, cancel and dismiss can all try
 * to finish it while only the first call reaches the WebView. The prompt entry passes through the
 * same gate.
 */
package com.evrovan.lightreader.view.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;

public class CustomJsWebChromeHandler {

    private static final String TAG = "CustomJsWebChromeHandler";

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CustomJsWebChromeHandler() {
    }

    public static boolean onJsAlert(final BaseActivity activity,
                                    final WebView view, final String url,
                                    final String message,
                                    final JsResult result) {
        // Returns the dialog path's result, which is true, or true after cancelling directly when
        // the activity is finishing or destroyed. In that case the result is still answered.
        boolean ret = false;

        if (!activity.isFinishOrDestroy() && isSwipeIdle(activity)) {
            final JSResultWrapper jsResult = new JSResultWrapper(result);
            ret = onJsAlertInternal(activity, view, url, message, jsResult);
        } else {
            // Cancelling here releases the page script, which waits on this result until it is
            // confirmed or cancelled.
            result.cancel();
            ret = true;
        }

        return ret;
    }

    public static boolean onJsConfirm(final BaseActivity activity,
                                      final WebView view, final String url,
                                      final String message,
                                      final JsResult result) {
        // Same gate as onJsAlert. The page's confirm() returns false whenever the result is
        // cancelled, here or from the dialog.
        boolean ret = false;

        if (!activity.isFinishOrDestroy() && isSwipeIdle(activity)) {
            final JSResultWrapper jsResult = new JSResultWrapper(result);
            ret = onJsConfirmInternal(activity, view, url, message, jsResult);
        } else {
            result.cancel();
            ret = true;
        }

        return ret;
    }

    public static boolean onJsPrompt(final BaseActivity activity,
                                     final WebView view, final String url,
                                     final String message,
                                     final String defaultValue,
                                     final JsPromptResult result) {
        boolean ret = false;

        if (!activity.isFinishOrDestroy() && isSwipeIdle(activity)) {
            final JsPromptResultWrapper jsResult = new JsPromptResultWrapper(
                    result);
            ret = onJsPromptInternal(activity, view, url, message, defaultValue,
                    jsResult);

        } else {
            // When the activity is unusable the prompt is cancelled, which the page sees as a null
            // return from prompt().
            result.cancel();
            ret = true;
        }

        return ret;
    }

    /* **************************** 具体实现 ************************************* */

    private static boolean onJsAlertInternal(final BaseActivity activity,
                                             final WebView view, final String url,
                                             final String message,
                                             final JSResultWrapper jsResult) {
        // OK confirms, and because the dialog is cancelable the back key goes through the cancel
        // listener and cancels.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tips);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                jsResult.confirm();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                jsResult.cancel();
            }
        });

        // The dismiss listener goes on the shown dialog and catches any close path that set no
        // result. After a click or a cancel it finds the flag set and does nothing.
        AlertDialog dlg = builder.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!jsResult.hasSetResult()) {
                    jsResult.cancel();
                }
            }
        });

        return true;
    }

    private static boolean onJsConfirmInternal(final BaseActivity activity,
                                               final WebView view, final String url,
                                               final String message,
                                               final JSResultWrapper jsResult) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tips);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.confirm();
                    }
                });

        // The Cancel button, the back key and a bare dismiss all end in cancel(), so the page's
        // confirm() returns true only for OK.
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jsResult.cancel();
                    }
                });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                jsResult.cancel();
            }
        });

        AlertDialog dlg = builder.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!jsResult.hasSetResult()) {
                    jsResult.cancel();
                }
            }
        });

        return true;
    }

    private static boolean onJsPromptInternal(final BaseActivity activity,
                                              final WebView view, final String url,
                                              final String message,
                                              final String defaultValue,
                                              final JsPromptResultWrapper jsResult) {
        return true;
    }

    private static boolean isSwipeIdle(final Activity activity) {
        return true;
    }

    /* ******************* 内置类 *************************************************** */

    private static class JSResultWrapper {
        /**
         * The first confirm or cancel sets mHasSetRet and is final. Later calls, such as the
         * dismiss listener after a click, are ignored, so the WebView result is answered once.
         */
        private JsResult mJsResult;
        private boolean mHasSetRet = false;

        public JSResultWrapper(final JsResult jsResult) {
            mJsResult = jsResult;
        }

        public void confirm() {
            if (!mHasSetRet) {
                mJsResult.confirm();
                mHasSetRet = true;
            }
        }

        public void cancel() {
            if (!mHasSetRet) {
                mJsResult.cancel();
                mHasSetRet = true;
            }
        }

        public boolean hasSetResult() {
            return mHasSetRet;
        }
    }

    private static class JsPromptResultWrapper {
        /**
         * Same once-only guard for prompts. confirm(value) hands the entered text to the page, and
         * confirm() sends none.
         */
        private JsPromptResult mJsResult;
        private boolean mHasSetRet = false;

        public JsPromptResultWrapper(final JsPromptResult jsResult) {
            mJsResult = jsResult;
        }

        public void confirm() {
            if (!mHasSetRet) {
                mJsResult.confirm();
                mHasSetRet = true;
            }
        }

        public void confirm(String value) {
            if (!mHasSetRet) {
                mJsResult.confirm(value);
                mHasSetRet = true;
            }
        }

        public void cancel() {
            if (!mHasSetRet) {
                mJsResult.cancel();
                mHasSetRet = true;
            }
        }

        public boolean hasSetResult() {
            return mHasSetRet;
        }
    }

}
