/*
 * Target without a view: the caller sets the width and height that size the request, and the
 * placeholder and ready callbacks do nothing. It never reports itself recycled and has no
 * Resources.
 */
package com.taltevel.common.imagecache.target;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * 没有 View 的目标 (fetch): 只为请求提供尺寸, 结果只通过回调告知
 */
public class NullableTarget extends BaseTarget {

    /**
     * Both stay 0 until set.
     */
    private int mWidth;
    private int mHeight;

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    public void setPlaceholder(Drawable drawable) {
    }

    @Override
    public void onResourceReady(@NonNull Resource resource, ImgSource imgSource) {
    }

    @Override
    public boolean isRecycle() {
        return false;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Resources getResources() {
        return null;
    }
}
