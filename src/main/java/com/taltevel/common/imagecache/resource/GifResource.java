/*
 * Holds the frames of a decoded GIF as a Resource; its size is the sum of every frame bitmap's
 * allocation.
 */
package com.taltevel.common.imagecache.resource;

import com.taltevel.common.imagecache.gif.GifFrames;
import com.taltevel.common.util.BitmapUtils;

public class GifResource implements Resource<GifFrames> {

    private final GifFrames mFrames;

    public GifResource(GifFrames frames) {
        mFrames = frames;
    }

    @Override
    public GifFrames get() {
        return mFrames;
    }

    @Override
    public int getSize() {
        int size = 0;
        for (int i = 0; i < mFrames.getFrameCount(); i++) {
            size += BitmapUtils.getBitmapSize(mFrames.getFrame(i));
        }
        return size;
    }

    @Override
    public void recycle() {
        for (int i = 0; i < mFrames.getFrameCount(); i++) {
            // Frames are recycled directly, not handed to the bitmap pool as BitmapResource does.
            mFrames.getFrame(i).recycle();
        }
    }
}
