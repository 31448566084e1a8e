/*
 * Callbacks for a view attaching to or detaching from a window.
 */
package com.taltevel.common.imagecache.target;

/**
 * view attach listener
 */
public interface ViewAttachListener {

    void onAttachToWindow();

    void onDetachFromWindow();

}
