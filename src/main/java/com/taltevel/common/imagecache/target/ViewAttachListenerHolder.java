package com.taltevel.common.imagecache.target;

/**
 * view attach holder
 */
public interface ViewAttachListenerHolder {

    /**
     * set callback
     *
     * @param listener listener
     */
    void setViewAttachCallback(ViewAttachListener listener);
}
