/*
 * Key-value cache contract in which updateTime and isOutOfUpdateSpan track when the cached data
 * was last refreshed.
 */
package com.evrovan.translator.cache;

/**
 * 翻译结果的缓存，按url存取
 */
public interface Cache<T> {

    void put(String key, T entry);

    void remove(String key);

    T get(String key);

    void clear();

    void trim();

    /**
     * @return true 距上次updateTime已超过缓存有效期，需要重新拉取
     */
    boolean isOutOfUpdateSpan();

    void updateTime(long timeStamp);
}
