/*
 * Stores the request info and worker task that the loader attaches to a target, in plain fields
 * that subclasses share; clearTask drops only the task and leaves the request info in place.
 */
package com.taltevel.common.imagecache.target;

import com.taltevel.common.imagecache.ImageRequestInfo;
import com.taltevel.common.imagecache.ImageWorker;

/**
 * base target
 */
abstract class BaseTarget implements Target {

    private ImageRequestInfo mRequestInfo;
    private ImageWorker.BitmapWorkerTask mTask;

    public ImageRequestInfo getRequestInfo() {
        return mRequestInfo;
    }

    @Override
    public void setRequestInfo(ImageRequestInfo request) {
        this.mRequestInfo = request;
    }

    public ImageWorker.BitmapWorkerTask getTask() {
        return mTask;
    }

    @Override
    public void setTask(ImageWorker.BitmapWorkerTask task) {
        this.mTask = task;
    }


    @Override
    public void clearTask() {
        mTask = null;
    }

}
