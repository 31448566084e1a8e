/*
 * Passes an undecoded stream on to its user; recycling closes it.
 */
package com.taltevel.common.imagecache.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 未解码的图片数据流 (intoNoCacheInputStream), 由使用者读取; 不进内存缓存
 */
public class InputStreamResource implements Resource<InputStream> {

    private final InputStream mInputStream;

    public InputStreamResource(InputStream inputStream) {
        mInputStream = inputStream;
    }

    @Override
    public InputStream get() {
        return mInputStream;
    }

    @Override
    public int getSize() {
        // No decoded memory is held, so it reports 0 bytes.
        return 0;
    }

    @Override
    public void recycle() {
        try {
            // A close failure is swallowed, so recycle never throws.
            mInputStream.close();
        } catch (IOException ignored) {
        }
    }
}
