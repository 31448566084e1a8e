/*
 * Receives a drawable's visibility changes and a notice when it draws.
 */
package com.taltevel.common.imagecache.drawable;

public interface VisibilityCallback {
    void onVisibilityChange(boolean visibility);

    void onDraw();
}
