package com.taltevel.common.imagecache.pool;

/**
 * byte[] 复用池 (解码用的临时缓冲区)
 */
public interface ByteArrayPool {

    /**
     * @return 长度不小于 size 的数组
     */
    byte[] get(int size);

    void put(byte[] bytes);
}
