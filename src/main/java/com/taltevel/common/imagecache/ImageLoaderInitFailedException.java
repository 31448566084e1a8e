package com.taltevel.common.imagecache;

/**
 * ImageLoader 初始化参数不可用时抛出. Unchecked: ImageFetcher.newInstance catches it and falls back
 * to a NullableImageFetcher.
 */
public class ImageLoaderInitFailedException extends RuntimeException {

    private static final long serialVersionUID = 3620472250814394571L;

    public ImageLoaderInitFailedException(String detailMessage) {
        super(detailMessage);
    }
}
