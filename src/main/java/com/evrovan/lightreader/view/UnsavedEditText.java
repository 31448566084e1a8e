/*
 * An EditText that keeps no instance state and cannot take focus again once its focus is cleared.
 */
package com.evrovan.lightreader.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.EditText;

public class UnsavedEditText extends EditText {
    public UnsavedEditText(Context context) {
        super(context);
    }

    public UnsavedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UnsavedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Returning the empty state drops text and selection on restore; the super call still runs
        // because View requires it during a save.
        return BaseSavedState.EMPTY_STATE;
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        // Focus stays impossible until something calls setFocusable(true) again.
        this.setFocusable(false);
    }
}
