/*
 * Lets a drawable be given a TransformCallback for transforms and bounds.
 */
package com.taltevel.common.imagecache.drawable;

public interface TransformAwareDrawable {
    void setTransformCallback(TransformCallback callback);
}
