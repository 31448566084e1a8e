package com.taltevel.common.imagecache.gif;

import android.graphics.Bitmap;

/**
 * 动画监听器
 */
public interface AnimableListener {
    //当加载完成某帧时调用
    void onFrameReady(Bitmap bmp, int frameIndex, int frameCount);
}
