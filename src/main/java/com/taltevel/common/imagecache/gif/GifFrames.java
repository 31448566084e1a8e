package com.taltevel.common.imagecache.gif;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The frames of a decoded GIF, as MyGifPlayer plays them.
 */
public class GifFrames {

    private final List<GifFrame> mFrames;

    public GifFrames(List<GifFrame> frames) {
        mFrames = frames;
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /**
     * null 表示没有这一帧
     */
    public Bitmap getFrame(int index) {
        return index >= 0 && index < mFrames.size() ? mFrames.get(index).image : null;
    }

    /**
     * 该帧的播放时间 (ms)
     */
    public int getDelay(int index) {
        return mFrames.get(index).delay;
    }
}
