/*
 * Wraps a Resource with a holder count. Each acquire raises it, and the release that brings it to
 * zero recycles the wrapped resource once; get and getSize pass straight through.
 */
package com.taltevel.common.imagecache.resource;

import com.taltevel.common.imagecache.ImageLog;

/**
 * 带引用计数的资源: 内存缓存、加载任务、显示它的View 各自 acquire/release, 最后一个 release 时
 * 回收被包装的资源. 参数 who 只标明持有者 (缓存 1, 任务 2, View 3), 用于日志.
 */
public class CountingResource<T> implements Resource<T> {

    private final Resource<T> mResource;
    private int mCount;
    private boolean mRecycled;

    public CountingResource(Resource<T> resource) {
        mResource = resource;
    }

    public Resource<T> getWrapResource() {
        return mResource;
    }

    public synchronized void acquire(int who) {
        mCount++;
        ImageLog.i("acquire " + who + " -> " + mCount + ", " + hashCode());
    }

    public synchronized void release(int who) {
        // A release at zero is ignored, so an extra release cannot drive the count negative or
        // recycle twice.
        if (mCount > 0 && --mCount == 0) {
            recycle();
        }
        ImageLog.i("release " + who + " -> " + mCount + ", " + hashCode());
    }

    public synchronized boolean isRecycled() {
        return mRecycled;
    }

    @Override
    public T get() {
        return mResource.get();
    }

    @Override
    public int getSize() {
        return mResource.getSize();
    }

    @Override
    public synchronized void recycle() {
        // mRecycled makes this idempotent, even when recycle is called directly without counting.
        if (!mRecycled) {
            mRecycled = true;
            mResource.recycle();
        }
    }
}
