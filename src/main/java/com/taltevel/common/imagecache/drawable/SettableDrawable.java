/*
 * Forwarding container whose wrapped drawable can be swapped at runtime; both the constructor and
 * setDrawable pass the drawable through Preconditions.checkNotNull first.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.drawable.Drawable;

/**
 * 一个可设置Drawable的容器
 */
public class SettableDrawable extends ForwardingDrawable {

    public SettableDrawable(Drawable drawable) {
        super(Preconditions.checkNotNull(drawable));
    }

    public void setDrawable(Drawable drawable) {
        Preconditions.checkNotNull(drawable);
        setCurrent(drawable);
    }

    public Drawable getDrawable() {
        return getCurrent();
    }
}
