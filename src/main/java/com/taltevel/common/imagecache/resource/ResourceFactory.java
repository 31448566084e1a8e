/*
 * Turns a stream into a Resource. A request for an InputStream gets the raw stream; otherwise the
 * data is tried as a GIF when asked, then decoded as a Bitmap. The stream is marked once so the
 * GIF attempt and the bitmap bounds pass can both rewind to the start. Bitmap decoding borrows its
 * buffer from ImageLoader.sByteArrayPool and, when no subsampling is needed, a reusable bitmap
 * from ImageLoader.sBitmapPool.
 */
package com.taltevel.common.imagecache.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taltevel.common.imagecache.Constants;
import com.taltevel.common.imagecache.ErrorType;
import com.taltevel.common.imagecache.ImageCache;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.ImageLoadingException;
import com.taltevel.common.imagecache.gif.GifDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 把磁盘或网络的数据流变成 Resource: 输入流、Gif帧或按请求尺寸采样解码的 Bitmap
 */
public class ResourceFactory {

    /**
     * 解码用的临时缓冲区大小
     */
    private static final int TEMP_STORAGE_SIZE = 16 * 1024;

    private ResourceFactory() {
    }

    /**
     * Runs on a worker thread. An InputStream resource keeps the stream open for its user; every
     * other result closes it here.
     *
     * @param reqWidth  期望的宽, 0 表示不采样
     * @param reqHeight 期望的高, 0 表示不采样
     * @param imageCache 不使用: 复用的 Bitmap 来自 ImageLoader.sBitmapPool
     * @throws ImageLoadingException DecodeFailed when the data is not an image (or, with
     *                               decodeGifFailedThrowException, not a GIF)
     */
    public static Resource<?> decodeResource(InputStream inputStream, int reqWidth, int reqHeight,
                                             ImageCache imageCache, Class<?> resourceClass,
                                             boolean decodeAsGif,
                                             boolean decodeGifFailedThrowException)
            throws ImageLoadingException {
        if (resourceClass != null && InputStream.class.isAssignableFrom(resourceClass)) {
            // Returned before the try, so the finally below does not close it and the user reads
            // it from its current position.
            return new InputStreamResource(inputStream);
        }
        // Wrapping adds mark and reset when the source lacks them.
        InputStream in = inputStream.markSupported() ? inputStream
                : new BufferedInputStream(inputStream, Constants.IO_BUFFER_SIZE_IN_BYTE);
        try {
            // Once more than STREAM_MARK_POSITION bytes are read, a BufferedInputStream drops the
            // mark. A later reset then throws IOException and ends as DecodeFailed.
            in.mark(Constants.STREAM_MARK_POSITION);
            if (decodeAsGif) {
                try {
                    return new GifResource(new GifDecoder().readFrames(in, false));
                } catch (IOException e) {
                    if (decodeGifFailedThrowException) {
                        throw new ImageLoadingException(ErrorType.DecodeFailed);
                    }
                }
                // The GIF attempt read the whole stream, so it is rewound before the bitmap
                // decode.
                in.reset();
            }
            return new BitmapResource(decodeBitmap(in, reqWidth, reqHeight));
        } catch (IOException e) {
            throw new ImageLoadingException(ErrorType.DecodeFailed);
        } finally {
            try {
                // Closing the wrapper also closes the caller's stream, on success and failure
                // alike.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Bitmap decodeBitmap(InputStream in, int reqWidth, int reqHeight)
            throws IOException, ImageLoadingException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: reads the header without allocating pixels, then rewinds for the real
        // decode.
        BitmapFactory.decodeStream(in, null, options);
        in.reset();
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new ImageLoadingException(ErrorType.DecodeFailed);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight);
        options.inPreferredConfig = ImageLoader.getGlobalBitmapConfig();
        // Mutable output lets LruBitmapPool accept this bitmap later.
        options.inMutable = true;
        // The pool matches exact width and height, which equal outWidth and outHeight only without
        // subsampling.
        if (options.inSampleSize == 1) {
            options.inBitmap = ImageLoader.sBitmapPool.get(options.outWidth, options.outHeight,
                    options.inPreferredConfig);
        }
        byte[] tempStorage = ImageLoader.sByteArrayPool.get(TEMP_STORAGE_SIZE);
        options.inTempStorage = tempStorage;
        try {
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IllegalArgumentException e) {
                // With no reused bitmap involved, the failure is genuine and is rethrown.
                if (options.inBitmap == null) {
                    throw e;
                }
                // 复用的 Bitmap 不合适, 不复用再解一次
                in.reset();
                // The rejected candidate goes back to the pool rather than being lost.
                ImageLoader.sBitmapPool.put(options.inBitmap);
                options.inBitmap = null;
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                throw new ImageLoadingException(ErrorType.DecodeFailed);
            }
            return bitmap;
        } finally {
            // Returned even when decoding fails.
            ImageLoader.sByteArrayPool.put(tempStorage);
        }
    }

    /**
     * 最大的2的幂, 使采样后的宽高仍不小于期望的宽高; 例如 800x600 按 200x150 请求得 4
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // For 1000x500 requested as 300x300, half height 250 is below 300 on the first check, so
        // the result stays 1. A 0 in either request also gives 1.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
