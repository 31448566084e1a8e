package com.taltevel.common.imagecache.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.taltevel.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF, with its delay, through glide's StandardGifDecoder.
 */
public class GifDecoder {

    /**
     * @param closeStream whether the stream is closed here once read (GifImageView hands over
     *                    the asset stream it opened; ResourceFactory closes or resets its own)
     * @throws IOException when the stream fails or the data is not a GIF
     */
    public GifFrames readFrames(InputStream in, boolean closeStream) throws IOException {
        // null when the stream fails or is empty: the decoder then finds no frames
        byte[] data = IOUtils.inputStream2Bytes(in);
        if (closeStream) {
            in.close();
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
        if (decoder.read(data) != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK
                || decoder.getFrameCount() == 0) {
            throw new IOException("not a GIF");
        }
        List<GifFrame> frames = new ArrayList<>();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new IOException("GIF frame " + i + " failed to decode");
            }
            frames.add(new GifFrame(frame, decoder.getDelay(i)));
        }
        return new GifFrames(frames);
    }

    /**
     * The decoder draws each frame into a bitmap it obtains here, so with a new one each time every
     * frame keeps its own bitmap; nothing is pooled, so releases do nothing.
     */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
