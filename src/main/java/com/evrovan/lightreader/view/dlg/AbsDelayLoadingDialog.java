/*
 * Delays showing a loading dialog so that short tasks finish before it ever appears. show() posts
 * a runnable on the given handler after mDelay ms, 300 by default. dismiss() removes a pending
 * post and calls onDialogDismiss only if the dialog actually appeared. Subclasses supply the real
 * dialog through onDialogShow and onDialogDismiss. The flags are not synchronized, so show,
 * dismiss and the handler must share one thread.
 */
package com.evrovan.lightreader.view.dlg;

import android.os.Handler;

import com.evrovan.lightreader.base.BaseActivity;

import java.lang.ref.WeakReference;

public abstract class AbsDelayLoadingDialog {


    private static final int DLEAY_IN_MILL = 300;
    private int mDelay;

    private Runnable mShowDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRefActivity.get() == null || !mRefActivity.get().isActiveInFront()) { //快速点击时，可以能存在异步任务，此时activity已经不是栈顶的状态，因此不显示对话框
                // Clearing the waiting flag lets a later show() post again.
                mIsWaitingShow = false;
                return;
            }
            onDialogShow();
            // mIsWaitingShow stays true while the dialog is up, so further show() calls are
            // ignored until dismiss().
            mIsShow = true;
        }
    };

    private boolean mIsShow = false;
    private boolean mIsWaitingShow = false;
    private WeakReference<BaseActivity> mRefActivity;
    private Handler mHandler;

    protected WeakReference<BaseActivity> getRefActivity() {
        return mRefActivity;
    }

    protected abstract void onDialogShow();

    protected abstract void onDialogDismiss();

    public AbsDelayLoadingDialog(BaseActivity activity, Handler handler) {
        this(activity, handler, DLEAY_IN_MILL);
    }

    public AbsDelayLoadingDialog(BaseActivity activity, Handler handler, int delay) {
        mRefActivity = new WeakReference<>(activity);
        mHandler = handler;
        mDelay = delay;
    }


    public void show() {
        // Only one runnable is queued, however often show() is called before dismiss().
        if (!mIsWaitingShow) {
            mIsWaitingShow = true;
            mHandler.postDelayed(mShowDialogRunnable, mDelay);
        }
    }

    /**
     * dismiss, make sure calling this in the UI thread
     */
    public void dismiss() {
        mIsWaitingShow = false;
        mHandler.removeCallbacks(mShowDialogRunnable);
        // If dismiss() comes within the delay, the dialog never appears; for example, show at 0 ms
        // and dismiss at 200 ms with the default 300 ms delay leaves nothing to dismiss.
        if (mIsShow) {
            mIsShow = false;
            try {
                onDialogDismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
