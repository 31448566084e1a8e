package com.taltevel.common.imagecache.target;

import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.resource.Resource;

/**
 * NoCacheTarget
 * Uses: when you want get Resource information, then you can use this as a target.
 */
@SuppressWarnings("unchecked")
public abstract class NoCacheTarget<T extends Resource<?>> extends BaseResourceTarget<T> {

    /**
     * Passes the resource through unchanged and never returns null, so onResourceReady does not
     * throw here.
     */
    protected T convert(@NonNull Resource resource) {
        return (T) resource;
    }

}
