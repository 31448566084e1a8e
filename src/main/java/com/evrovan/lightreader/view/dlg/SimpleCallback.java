/*
 * DialogCallback whose methods all do nothing, so callers override only the events they need;
 * CustomAlertDialog's factory methods take this type.
 */
package com.evrovan.lightreader.view.dlg;

import android.app.Dialog;
import android.view.View;

public class SimpleCallback implements DialogCallback {
    @Override
    public void onNegativeButtonClick(Dialog dialog) {

    }

    @Override
    public void onPositiveButtonClick(Dialog dialog) {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onContentViewBind(View view) {

    }
}
