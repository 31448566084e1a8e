/*
 * Lets a drawable be given a VisibilityCallback for visibility and draws.
 */
package com.taltevel.common.imagecache.drawable;

public interface VisibilityAwareDrawable {
    void setVisibilityCallback(VisibilityCallback visibilityCallback);
}
