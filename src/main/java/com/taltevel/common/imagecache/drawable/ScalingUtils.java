/*
 * Builds the matrix that maps a child of a given intrinsic size onto a parent rectangle. It either
 * stretches each axis separately, or scales uniformly to cover the rectangle and shifts toward a
 * focus point. Child sizes must be positive; ScaleTypeDrawable checks this before calling.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * 图片在显示区域内的缩放方式
 */
public class ScalingUtils {

    public enum ScaleType {
        /** 宽高各自缩放, 铺满显示区域 */
        FIT_XY,
        /** 等比缩放至铺满显示区域, 以焦点为中心裁掉多出的部分 */
        FOCUS_CROP
    }

    private ScalingUtils() {
    }

    /**
     * 计算把 childWidth x childHeight 的图片画进 parentRect 的变换
     *
     * @param focusX 焦点的横向位置, 0 到 1 (只用于 FOCUS_CROP)
     * @param focusY 焦点的纵向位置, 0 到 1 (只用于 FOCUS_CROP)
     */
    public static Matrix getTransform(Matrix outTransform, Rect parentRect, int childWidth,
                                      int childHeight, float focusX, float focusY,
                                      ScaleType scaleType) {
        // Per-axis factors: FIT_XY uses both, FOCUS_CROP the larger.
        final float scaleX = (float) parentRect.width() / (float) childWidth;
        final float scaleY = (float) parentRect.height() / (float) childHeight;
        switch (scaleType) {
            case FIT_XY:
                outTransform.setScale(scaleX, scaleY);
                outTransform.postTranslate(parentRect.left, parentRect.top);
                break;
            case FOCUS_CROP:
                // 例如 100x100 的图放进 200x100: 放大 2 倍成 200x200, 焦点 y=0.5 时裁掉上下各 50
                final float scale = Math.max(scaleX, scaleY);
                float dx = parentRect.left;
                float dy = parentRect.top;
                // A larger scaleY means the scaled width overflows, so only x shifts. For example,
                // 100x100 into 100x200 with focusX 0.2 scales by 2 to 200 wide, and 50 - 40 = 10
                // clamps to 0. That keeps the left edge flush instead of leaving a gap, and the
                // floor of -100 likewise prevents a gap on the right.
                if (scaleY > scaleX) {
                    dx += clamp(parentRect.width() * 0.5f - childWidth * scale * focusX,
                            parentRect.width() - childWidth * scale, 0);
                } else {
                    dy += clamp(parentRect.height() * 0.5f - childHeight * scale * focusY,
                            parentRect.height() - childHeight * scale, 0);
                }
                outTransform.setScale(scale, scale);
                // The translation is snapped to whole pixels by adding 0.5 and truncating.
                outTransform.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                break;
        }
        return outTransform;
    }

    private static float clamp(float value, float min, float max) {
        return Math.min(Math.max(min, value), max);
    }
}
