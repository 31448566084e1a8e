/*
 * Draws its inner Drawable at intrinsic size through a matrix that ScalingUtils computes from
 * these bounds, the scale type and a focus point. configureBounds reruns on every bounds or focus
 * change. draw applies the matrix inside a clip, or forwards plainly when the inner Drawable has
 * no intrinsic size.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 按 ScaleType 把内部 Drawable 画进自己的边界 (替代 ImageView 自己的缩放)
 */
public class ScaleTypeDrawable extends ForwardingDrawable {

    private final ScalingUtils.ScaleType mScaleType;
    /**
     * Defaults to the center.
     */
    private PointF mFocusPoint = new PointF(0.5f, 0.5f);
    private final Matrix mTempMatrix = new Matrix();
    /**
     * null 表示内部 Drawable 直接铺满边界
     */
    private Matrix mDrawMatrix;

    public ScaleTypeDrawable(Drawable drawable, ScalingUtils.ScaleType scaleType) {
        super(Preconditions.checkNotNull(drawable));
        mScaleType = scaleType;
    }

    /**
     * FOCUS_CROP 的焦点, x 与 y 在 0 到 1 之间
     */
    public void setFocusPoint(PointF focusPoint) {
        // Copied so later changes to the caller's PointF have no effect.
        mFocusPoint = new PointF(focusPoint.x, focusPoint.y);
        configureBounds(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        configureBounds(bounds);
    }

    private void configureBounds(Rect bounds) {
        Drawable underlying = getCurrent();
        int childWidth = underlying.getIntrinsicWidth();
        int childHeight = underlying.getIntrinsicHeight();
        // 没有固有尺寸时只能铺满
        if (childWidth <= 0 || childHeight <= 0) {
            underlying.setBounds(bounds);
            mDrawMatrix = null;
            return;
        }
        underlying.setBounds(0, 0, childWidth, childHeight);
        ScalingUtils.getTransform(mTempMatrix, bounds, childWidth, childHeight,
                mFocusPoint.x, mFocusPoint.y, mScaleType);
        // Aliases the reused temp matrix, which the next configureBounds overwrites in place.
        mDrawMatrix = mTempMatrix;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawMatrix == null) {
            super.draw(canvas);
            return;
        }
        int saveCount = canvas.save();
        // Clips to the bounds so the overflow of FOCUS_CROP is not drawn outside; restoreToCount
        // undoes both the clip and the matrix.
        canvas.clipRect(getBounds());
        canvas.concat(mDrawMatrix);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
