/*
 * Callbacks CustomAlertDialog uses for button clicks, dismissal and binding its custom content
 * view.
 */
package com.evrovan.lightreader.view.dlg;

import android.app.Dialog;
import android.view.View;

public interface DialogCallback {
    public void onNegativeButtonClick(Dialog dialog);

    public void onPositiveButtonClick(Dialog dialog);

    public void onDismiss();

    public void onContentViewBind(View view);
}
