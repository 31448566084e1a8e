package com.evrovan.lightreader.view;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The app's popup window, used for the title bar menus.
 */
public class SogouPopupWindow extends PopupWindow {

    public SogouPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
