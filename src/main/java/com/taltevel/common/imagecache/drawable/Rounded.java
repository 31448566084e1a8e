/*
 * Setters for circular clipping, corner radii, and a border color and width.
 */
package com.taltevel.common.imagecache.drawable;

public interface Rounded {
    void setCircle(boolean isRounded);

    void setRadius(float radius);

    void setRadii(float[] radii);

    void setBorder(int color, float width);
}
