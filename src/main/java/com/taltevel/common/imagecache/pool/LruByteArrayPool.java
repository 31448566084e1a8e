/*
 * Keeps byte arrays up to a total length for reuse as decode buffers, newest at the head, with the
 * oldest dropped from the tail while over budget. Arrays that are dropped or refused are left to
 * the garbage collector.
 */
package com.taltevel.common.imagecache.pool;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 按 LRU 淘汰的 byte[] 复用池, 池中数组的总长度不超过 maxSize
 */
public class LruByteArrayPool implements ByteArrayPool {

    private final int mMaxSize;
    private int mCurrentSize;
    private final LinkedList<byte[]> mArrays = new LinkedList<byte[]>();

    public LruByteArrayPool(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public synchronized byte[] get(int size) {
        Iterator<byte[]> iterator = mArrays.iterator();
        while (iterator.hasNext()) {
            byte[] bytes = iterator.next();
            // First fit, so the returned array may be longer than requested.
            if (bytes.length >= size) {
                iterator.remove();
                mCurrentSize -= bytes.length;
                return bytes;
            }
        }
        // When nothing fits, a fresh array of exactly size is created, not taken from the pool.
        return new byte[size];
    }

    @Override
    public synchronized void put(byte[] bytes) {
        if (bytes.length > mMaxSize) {
            return;
        }
        mArrays.addFirst(bytes);
        mCurrentSize += bytes.length;
        while (mCurrentSize > mMaxSize) {
            mCurrentSize -= mArrays.removeLast().length;
        }
    }
}
