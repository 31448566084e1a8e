/*
 * Holds one frame's bitmap and its delay, raising any delay below 20 to 20.
 */
package com.taltevel.common.zoomimagegroup.gif;

import android.graphics.Bitmap;

public class GifFrame {

    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
        if(delay < 20) {
            delay = 20;
        }
    }

    public Bitmap image;
	public int delay;
}
