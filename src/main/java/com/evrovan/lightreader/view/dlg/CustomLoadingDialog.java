/*
 * A title-less loading dialog with a main message and a second line, stretched to the full display
 * width. Each setter writes to its TextView once onCreate has run, and before that stores the
 * value for onCreate to apply. When both a resource id and a string were stored, the id wins.
 * Touching outside the dialog does not close it.
 */
package com.evrovan.lightreader.view.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evrovan.lightreader.R;

public class CustomLoadingDialog extends Dialog {
    private Activity mActivity;
    private TextView msgTv;
    private TextView pleaseWait;


    private int mMsgResId;
    private String mMsgStr;

    private int mSecondMsgResId;
    private String mSecondMsgStr;

    public CustomLoadingDialog(Activity context) {
        // Uses the app's dialog style instead of the default dialog theme.
        super(context, R.style.dialog);

        this.mActivity = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(false);

    }


    public void setMessage(String msg) {
        // A null or empty string is stored as given, but onCreate skips it.
        if (msgTv != null) {
            msgTv.setText(msg);
        } else {
            mMsgStr = msg;
        }
    }

    public void setMessage(int msgResId) {
        if (msgTv != null) {
            msgTv.setText(msgResId);
        } else {
            mMsgResId = msgResId;
        }
    }

    public void setSecondMessage(int msgResId) {
        if (pleaseWait != null) {
            pleaseWait.setText(msgResId);
        } else {
            mSecondMsgResId = msgResId;
        }
    }

    public void setSecondMessage(String msg) {
        if (pleaseWait != null) {
            pleaseWait.setText(msg);
        } else {
            mSecondMsgStr = msg;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.dialog_loading);
        setTitle(null);
        initView();

        // The stored id takes precedence: a non-zero mMsgResId means mMsgStr is never applied.
        if (mMsgResId != 0) {
            setMessage(mMsgResId);
        } else if (!TextUtils.isEmpty(mMsgStr)) {
            setMessage(mMsgStr);
        }

        // The second line follows the same id-before-string order.
        if (mSecondMsgResId != 0) {
            setSecondMessage(mSecondMsgResId);
        } else if (!TextUtils.isEmpty(mSecondMsgStr)) {
            setSecondMessage(mSecondMsgStr);
        }

    }

    private void initView() {
        msgTv = (TextView) findViewById(R.id.message);
        pleaseWait = (TextView) findViewById(R.id.please_wait);
    }

    /**
     * While pleaseWait is still null this returns the view with id message, not please_wait.
     */
    public TextView getPleaseWait() {
        if (pleaseWait == null) {
            pleaseWait = (TextView) findViewById(R.id.message);
        }
        return pleaseWait;
    }

    @Override
    public void show() {
        // The width is set after super.show() on every show, taking the default display's width in
        // pixels.
        super.show();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.width = display.getWidth();
        getWindow().setAttributes(windowParams);
    }

}
