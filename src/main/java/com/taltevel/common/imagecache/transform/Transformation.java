package com.taltevel.common.imagecache.transform;

import android.graphics.drawable.Drawable;

/**
 * 变换接口: 在图片显示前把 drawable 换成另一个 (例如圆角), 在主线程调用
 */
public interface Transformation {
    Drawable transform(Drawable drawable);
}
