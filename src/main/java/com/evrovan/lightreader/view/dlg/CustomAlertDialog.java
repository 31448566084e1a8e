/*
 * Alert dialog whose views exist only after onCreate, so each setter either writes to its view or
 * stores a resource id or string for onCreate to apply. onCreate inflates dialog_alert and calls
 * initUI to fill the container with the common message layout or a layout the caller gave. It then
 * replays the stored title, message, button texts, title-bar visibility and any pending
 * cancel-button removal. Button clicks go to a DialogCallback; cancel also dismisses, while OK
 * leaves dismissal to the callback. The static factories return null if setup throws.
 */
package com.evrovan.lightreader.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;

public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    private View layoutView;
    private Button okBtn;

    private TextView summaryTv;
    private Button cancelBtn;
    private DialogCallback mCallback;
    private FrameLayout mViewContainer;

    /**
     * The tips title shows by default unless it is replaced.
     */
    private int mTitleResId = R.string.tips;
    private int mMsgResId;
    private int mSummaryResId;
    private int mContentViewId = 0;
    private int mCancelResId;
    private int mOkResId;
    private TextView msgTv;
    private TextView titleTv;
    /**
     * An empty string means no message; onCreate skips it, and a stored message resource id takes
     * precedence over it.
     */
    private String mMsgInfo = "";
    private boolean mPendingRemoveCancel = false;
    private View mContentView;

    private boolean mIsBackPerfomNegative = false;  //判断返回键是否表示点击取消按钮

    /**
     * Builds a dialog without a title bar around a text message; every setter here only stores
     * values because no views exist yet.
     */
    public static CustomAlertDialog getDialogWithoutTitle(Context context, String msg, int okBtnText,
                                                          int cancelBtnText, SimpleCallback callback) {
        CustomAlertDialog dialog = null;
        try {
            dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage(msg);
            dialog.setBtnResId(okBtnText, cancelBtnText);
            dialog.setTitleBarVisible(false);
            dialog.setDialogCallback(callback);
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Variant that uses the caller's layout instead of the common message view; the callback
     * receives the inflated view through onContentViewBind during onCreate.
     */
    public static CustomAlertDialog getDialogWithoutTitle(Context context, int contentViewResId, int okBtnText, int cancelBtnText,
                                                          SimpleCallback callback) {
        CustomAlertDialog dialog = null;
        try {
            dialog = new CustomAlertDialog(context);
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentViewResId);
            dialog.setBtnResId(okBtnText, cancelBtnText);
            dialog.setTitleBarVisible(false);
            dialog.setDialogCallback(callback);
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;

    }

    public CustomAlertDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert, null);
        setContentView(layoutView);
        // null selects Dialog's CharSequence overload and clears the window title; the visible
        // title is the titleTv view.
        setTitle(null);
        initUI();

        // If both were stored, the resource id wins and the string is ignored.
        if (mMsgResId != 0) {
            setMessage(mMsgResId);
        } else if (!TextUtils.isEmpty(mMsgInfo)) {
            setMessage(mMsgInfo);
        }

        // titleTv exists now, so setTitle writes straight to the view.
        if (mTitleResId != 0) {
            setTitle(mTitleResId);
        }

        // Button texts apply only as a pair, matching setBtnResId, which stores nothing when
        // either id is zero.
        if (mOkResId != 0 && mCancelResId != 0) {
            okBtn.setText(mOkResId);
            cancelBtn.setText(mCancelResId);
        }

        if (isShowTitleBar) {
            findViewById(R.id.dlg_titlebar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dlg_titlebar).setVisibility(View.GONE);
        }

        // Reached when removeCancelBtn was called before the views existed.
        if (mPendingRemoveCancel) {
            removeCancelBtnInternal();
        }
    }

    private void initUI() {
        mViewContainer = (FrameLayout) layoutView.findViewById(R.id.view_container);
        // A zero id means no custom layout was set; initCommonContentView then writes its own
        // layout id into mContentViewId.
        if (mContentViewId == 0) {
            initCommonContentView();
        } else {
            initCustomContentView();
        }

        // These ids are looked up on the whole dialog, so they must exist in dialog_alert or in
        // the content layout.
        titleTv = (TextView) findViewById(R.id.title);
        okBtn = (Button) findViewById(R.id.ok_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        divider = findViewById(R.id.divider);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

    }

    private void initCommonContentView() {
        mContentViewId = R.layout.common_dialog_content;
        mContentView = getLayoutInflater().inflate(mContentViewId, null);
        mViewContainer.removeAllViews();
        mViewContainer.addView(mContentView);
        summaryTv = (TextView) findViewById(R.id.summary);

        // The summary stays hidden unless a summary id was stored before creation.
        if (mSummaryResId != 0) {
            setSummary(mSummaryResId);
            summaryTv.setVisibility(View.VISIBLE);
        } else {
            summaryTv.setVisibility(View.GONE);
        }

        msgTv = (TextView) findViewById(R.id.message);
    }

    private void initCustomContentView() {
        mContentView = getLayoutInflater().inflate(mContentViewId, null);
        mViewContainer.removeAllViews();
        mViewContainer.addView(mContentView);

        // The callback must be set before onCreate, that is before the first show, to receive the
        // custom view.
        if (mCallback != null) {
            mCallback.onContentViewBind(mContentView);
        }
    }

    public void setDialogCallback(DialogCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void setTitle(int titleResId) {
        // A zero id is ignored, so this method cannot clear the title.
        if (titleResId != 0) {
            if (titleTv != null) {
                titleTv.setText(titleResId);
            } else {
                mTitleResId = titleResId;
            }
        }

    }

    /**
     * Null or empty strings are ignored.
     */
    public void setMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (msgTv != null) {
                msgTv.setText(msg);
            } else {
                mMsgInfo = msg;
            }
        }
    }

    public void setMessage(int msgResId) {
        if (msgResId != 0) {
            if (msgTv != null) {
                msgTv.setText(msgResId);
            } else {
                mMsgResId = msgResId;
            }
        }
    }

    public void setSummary(int summaryResId) {
        if (summaryResId != 0) {
            if (summaryTv != null) {
                summaryTv.setText(summaryResId);
                summaryTv.setVisibility(View.VISIBLE);
            } else {
                mSummaryResId = summaryResId;
            }
        }
    }

    @Override
    public void setContentView(int resId) {
        if (resId != 0) {
            this.mContentViewId = resId;
        }
    }

    /**
     * The color is not stored, so a call before onCreate has no effect.
     */
    public void setSummaryTextColor(int color) {
        if (summaryTv != null) {
            summaryTv.setTextColor(color);
        }
    }

    public void setBtnResId(int okResId, int cancelResId) {
        if (cancelResId != 0 && okResId != 0) {
            if (cancelBtn != null) {
                cancelBtn.setText(cancelResId);
            } else {
                mCancelResId = cancelResId;
            }

            if (okBtn != null) {
                okBtn.setText(okResId);
            } else {
                mOkResId = okResId;
            }
        }
    }

    public void setBackPerformNegativeBtnClick(boolean b) {
        mIsBackPerfomNegative = b;
    }

    /**
     * Read only in onCreate, so a change after creation does not show.
     */
    public void setTitleBarVisible(boolean isVisible) {
        isShowTitleBar = isVisible;
    }

    private View divider;
    private boolean isShowTitleBar = true;

    /**
     * Before onCreate both views are null, so the removal waits behind mPendingRemoveCancel.
     */
    public void removeCancelBtn() {
        if (null == cancelBtn || null == divider) {
            mPendingRemoveCancel = true;
        } else {
            removeCancelBtnInternal();
        }
    }

    private void removeCancelBtnInternal() {
        if (cancelBtn != null) {
            cancelBtn.setVisibility(View.GONE);
        }

        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // The callback hears every dismissal routed through this method, including the one that
        // follows a cancel-button click.
        if (mCallback != null) {
            mCallback.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // Skips showing when the hosting BaseActivity reports it is finishing or destroyed.
        if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isFinishOrDestroy()) {
            return;
        }
        super.show();
    }

    @Override
    public void onBackPressed() {
        // With the flag set, back acts as a tap on the visible, enabled cancel button, so
        // onNegativeButtonClick runs and the dialog dismisses; otherwise the default back handling
        // applies.
        if (mIsBackPerfomNegative && cancelBtn != null && cancelBtn.getVisibility() == View.VISIBLE && cancelBtn.isEnabled()) {
            cancelBtn.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.cancel_btn) {
            if (mCallback != null) {
                mCallback.onNegativeButtonClick(this);
            }
            // Cancel always dismisses after the callback runs.
            dismiss();
        } else if (R.id.ok_btn == viewId) {
            // OK leaves the dialog open; the callback must dismiss it if needed.
            if (mCallback != null) {
                mCallback.onPositiveButtonClick(this);
            }
        }

    }
}
