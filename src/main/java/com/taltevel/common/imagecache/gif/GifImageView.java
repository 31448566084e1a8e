/*
 * ImageView that plays GIF files from assets. playGif decodes the frames in a background task
 * through LocalAsync, and its result calls play. play stops any current MyGifPlayer and starts a
 * new one whose frame callback sets the bitmap as the image while the view is attached.
 * mPendingGif holds the latest decode so that stale or post-detach results are ignored, and
 * onDetachedFromWindow clears it and releases the player.
 */
package com.taltevel.common.imagecache.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taltevel.common.async.LocalAsync;

/**
 * 支持播放gif的ImageView
 */
public class GifImageView extends ImageView {
    @Nullable
    private MyGifPlayer mGifPlayer;
    /**
     * The decode that playGif started last. A detach drops it, so its result no longer plays.
     */
    @Nullable
    private LocalAsync.CallbackResultRunnable<GifFrames> mPendingGif;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * 播放assets文件夹下的gif文件
     *
     * @param name assets中gif文件的路径
     */
    public void playGif(final String name) {
        // Storing the runnable in mPendingGif before starting it makes any older decode still
        // running stale: that decode's onResult sees a different mPendingGif and drops its frames.
        LocalAsync.start(mPendingGif = new LocalAsync.CallbackResultRunnable<GifFrames>() {

            @Override
            public GifFrames doInBackground() {
                try {
                    GifDecoder decoder = new GifDecoder();
                    // readFrames is called with true as its second argument; any exception, such
                    // as a missing asset, is printed and yields null, which onResult ignores.
                    GifFrames frames = decoder.readFrames(getContext().getResources().getAssets().open(name), true);
                    return frames;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onResult(GifFrames gifFrames) {
                if (gifFrames != null && mPendingGif == this) play(gifFrames);
            }
        });

    }

    void play(GifFrames frames) {
        // Releasing first detaches the old player's listener and cancels its posted frames, so a
        // replaced player stops feeding this view.
        release();

        mGifPlayer = new MyGifPlayer(frames);
        mGifPlayer.setListener(new AnimableListener() {
            @Override
            public void onFrameReady(final Bitmap bmp, int frameIndex, int frameCount) {
                // Frames that arrive while the view is detached are skipped rather than set.
                if (ViewCompat.isAttachedToWindow(GifImageView.this)) {
                    Drawable drawable = new BitmapDrawable(bmp);
                    setImageDrawable(drawable);
                }
            }
        });
        mGifPlayer.start();
    }

    private void release() {
        if (mGifPlayer != null) {
            // The listener is cleared before stopping so that the discarded player delivers
            // nothing further to this view.
            mGifPlayer.setListener(null);
            mGifPlayer.stop();
            mGifPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback stops on detach, and a decode still running will not play. Playback starts
        // again only if play or playGif is called.
        mPendingGif = null;
        release();
    }
}
