package com.taltevel.common.imagecache.target;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.ImageRequestInfo;
import com.taltevel.common.imagecache.ImageWorker;
import com.taltevel.common.imagecache.ImgSource;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * callback for load image
 */
public interface Target {

    /**
     * set placeholder
     *
     * @param drawable placeholder drawable
     */
    void setPlaceholder(@Nullable Drawable drawable);

    /**
     * on resource ready
     *
     * @param resource  resource
     * @param imgSource resource where from
     */
    void onResourceReady(@NonNull Resource resource, ImgSource imgSource);

    /**
     * get view request info
     *
     * @return request info
     */
    @Nullable
    ImageRequestInfo getRequestInfo();

    /**
     * set view's request info
     *
     * @param request request info
     */
    void setRequestInfo(ImageRequestInfo request);

    /**
     * get view's task
     *
     * @return BitmapWorkerTask
     */
    @Nullable
    ImageWorker.BitmapWorkerTask getTask();

    /**
     * set view's task
     *
     * @param task BitmapWorkerTask
     */
    void setTask(ImageWorker.BitmapWorkerTask task);

    /**
     * clear view's task
     */
    void clearTask();

    /**
     * if target is recycle
     *
     * @return true: target is recycle
     */
    boolean isRecycle();

    /**
     * target's width
     *
     * @return width, unit: px
     */
    int getWidth();

    /**
     * target's height
     *
     * @return height, unit：px
     */
    int getHeight();

    /**
     * get target's resources, to deserialize drawable
     *
     * @return Resources
     */
    Resources getResources();

}
