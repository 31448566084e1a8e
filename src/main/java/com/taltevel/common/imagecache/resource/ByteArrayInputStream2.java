/*
 * Adds nothing to ByteArrayInputStream, whose mark and reset work over the whole buffer.
 */
package com.taltevel.common.imagecache.resource;

import java.io.ByteArrayInputStream;

/**
 * 内存中已下载完的图片数据; 支持 mark/reset, 解码时可以回到开头再读一遍
 */
public class ByteArrayInputStream2 extends ByteArrayInputStream {

    public ByteArrayInputStream2(byte[] buf) {
        super(buf);
    }
}
