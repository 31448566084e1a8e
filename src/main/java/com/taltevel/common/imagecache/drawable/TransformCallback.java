/*
 * Callback that fills a given Matrix and RectF with a transform and root bounds.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface TransformCallback {
    void getTransform(Matrix inverse);

    /** 获取根边界 */
    void getRootBounds(RectF outRect);
}
