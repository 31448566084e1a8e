/*
 * Delayed loading indicator that builds a CustomLoadingDialog for the activity once the delay
 * expires and closes it on dismiss. The back key is swallowed, so only dismiss() closes the
 * dialog.
 */
package com.evrovan.lightreader.view.dlg;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.evrovan.lightreader.base.BaseActivity;

public class DelayLoadingDialog extends AbsDelayLoadingDialog {
    private CustomLoadingDialog mDlg;
    private String mMessage;

    public DelayLoadingDialog(final BaseActivity activity, Handler handler) {
        // Used when no message is given.
        this(activity, handler, "请稍候…");
    }

    /**
     * @param handler  noticed, the handler must be a handler running in the UI thread
     */
    public DelayLoadingDialog(BaseActivity activity, Handler handler, String message) {
        super(activity, handler);
        mMessage = message;
    }

    @Override
    protected void onDialogShow() {
        // Builds a dialog only when none exists and the activity has not been collected.
        if (mDlg == null && getRefActivity().get() != null) {
            mDlg = new CustomLoadingDialog(getRefActivity().get());
            mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) { //屏蔽返回键
                        return true;
                    }
                    return false;
                }
            });
            mDlg.setMessage(mMessage);
            mDlg.show();
        }
    }

    @Override
    protected void onDialogDismiss() {
        if (mDlg != null && mDlg.isShowing()) {
            mDlg.dismiss();
            // Reset so that the next onDialogShow builds a fresh dialog.
            mDlg = null;
        }
    }
}
