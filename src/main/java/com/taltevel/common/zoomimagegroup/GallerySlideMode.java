/*
 * Holds a single static, process-wide slide-mode flag with a static getter and setter; it starts
 * as false.
 */
package com.taltevel.common.zoomimagegroup;

public class GallerySlideMode {
    public static boolean isSlideMode = false;

    public static boolean getSlideMode() {
        return isSlideMode;
    }

    public static void setSlideMode(boolean slideModeArg) {
        GallerySlideMode.isSlideMode = slideModeArg;
    }


}
