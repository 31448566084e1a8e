/*
 * Wraps one Drawable and passes drawing, alpha, color filter, bounds, state, level and visibility
 * on to it, returning neutral values when there is none. Invalidation and scheduling requests from
 * the inner Drawable come back through the Callback methods. They are re-issued for the wrapper,
 * so its own host redraws. Subclasses such as ScaleTypeDrawable override bounds handling and
 * drawing to add effects on top.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 把绘制、边界、透明度、状态等都转给内部 Drawable 的包装, 子类在此基础上加效果
 */
public class ForwardingDrawable extends Drawable implements Drawable.Callback {

    /**
     * May be null; every forwarding method checks for that.
     */
    private Drawable mCurrentDelegate;

    public ForwardingDrawable(Drawable drawable) {
        setCurrent(drawable);
    }

    /**
     * 换成另一个内部 Drawable, 它沿用当前的边界、状态和可见性
     *
     * @return 原来的内部 Drawable
     */
    public Drawable setCurrent(Drawable newDelegate) {
        Drawable previousDelegate = mCurrentDelegate;
        if (previousDelegate != null) {
            // Detaches the old delegate so its later invalidations no longer redraw this wrapper.
            previousDelegate.setCallback(null);
        }
        mCurrentDelegate = newDelegate;
        if (newDelegate != null) {
            newDelegate.setCallback(this);
            // Copying bounds, visibility, state and level makes a swap during display take effect
            // at once. Without it, the new delegate would keep empty bounds until the next change.
            newDelegate.setBounds(getBounds());
            newDelegate.setVisible(isVisible(), false);
            newDelegate.setState(getState());
            newDelegate.setLevel(getLevel());
        }
        // Redraws with the new delegate, or with nothing when it is null.
        invalidateSelf();
        return previousDelegate;
    }

    @Override
    public Drawable getCurrent() {
        return mCurrentDelegate;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCurrentDelegate != null) {
            mCurrentDelegate.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mCurrentDelegate != null) {
            mCurrentDelegate.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mCurrentDelegate != null) {
            mCurrentDelegate.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        // UNKNOWN when there is no delegate, because nothing is drawn.
        return mCurrentDelegate == null ? PixelFormat.UNKNOWN : mCurrentDelegate.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mCurrentDelegate != null) {
            mCurrentDelegate.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is Drawable's value for having no intrinsic size.
        return mCurrentDelegate == null ? -1 : mCurrentDelegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mCurrentDelegate == null ? -1 : mCurrentDelegate.getIntrinsicHeight();
    }

    @Override
    public boolean isStateful() {
        return mCurrentDelegate != null && mCurrentDelegate.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // The result tells Drawable.setState whether to invalidate, so it reports the delegate's
        // own change.
        return mCurrentDelegate != null && mCurrentDelegate.setState(state);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return mCurrentDelegate != null && mCurrentDelegate.setLevel(level);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The wrapper's own flag is updated first; the returned change describes the wrapper, not
        // the delegate.
        boolean changed = super.setVisible(visible, restart);
        if (mCurrentDelegate != null) {
            mCurrentDelegate.setVisible(visible, restart);
        }
        return changed;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
