/*
 * Plays GifFrames on the main thread: each frame goes to the AnimableListener, and the next is
 * posted through a Handler after the current frame's delay. stop cancels every pending post.
 */
package com.taltevel.common.imagecache.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class MyGifPlayer {
    GifFrames gifFrames;
    AnimableListener listener;
    int frameIndex;
    Handler handler = new Handler(Looper.getMainLooper());

    public MyGifPlayer(GifFrames gifFrames) {
        this.gifFrames = gifFrames;
    }

    public void setListener(AnimableListener listener) {
        this.listener = listener;
    }

    public boolean start() {
        // A frame count of 0 takes the single-image path, in which frame 0, if present, is
        // reported once as frame 0 of 1 and nothing is scheduled.
        if (gifFrames.getFrameCount() == 0) {
            if (gifFrames.getFrame(0) != null && listener != null)
                listener.onFrameReady(gifFrames.getFrame(0), 0, 1);
        } else {
            loop();
        }
        return true;
    }

    private void loop() {
        if (frameIndex >= gifFrames.getFrameCount()) {
            frameIndex = 0;
        }
        Bitmap bitmap = gifFrames.getFrame(frameIndex);
        if (bitmap != null && listener != null) {
            listener.onFrameReady(bitmap, frameIndex, gifFrames.getFrameCount());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, gifFrames.getDelay(frameIndex));
        frameIndex++;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
