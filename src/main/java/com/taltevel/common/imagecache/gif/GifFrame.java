/*
 * Pairs one GIF frame bitmap with its display delay, raised to at least 20.
 */
package com.taltevel.common.imagecache.gif;

import android.graphics.Bitmap;

public class GifFrame {
    public Bitmap image;// 帧图片
    public int delay;// 该帧的播放时间

    public GifFrame(Bitmap im, int del) {
        image = im;
        if (del < 20) del = 20;//最小播放时间为20ms
        delay = del;
    }
}
