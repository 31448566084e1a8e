package com.evrovan.translator.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing is ever evicted; trim and updateTime do nothing.
 */
class UnlimitedMemCache<NovelTextInfo> implements Cache<NovelTextInfo> {
    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    Map<String, NovelTextInfo> mDatas = new ConcurrentHashMap<>();

    public UnlimitedMemCache() {
    }

    @Override
    public void put(String key, NovelTextInfo info) {
        mDatas.put(key, info);
    }

    @Override
    public void remove(String key) {
        mDatas.remove(key);
    }

    @Override
    public NovelTextInfo get(String url) {
        return mDatas.get(url);
    }

    @Override
    public void clear() {
        mDatas.clear();
    }

    @Override
    public void trim() {

    }

    /**
     * Always reports the span as elapsed.
     */
    @Override
    public boolean isOutOfUpdateSpan() {
        return true;
    }

    @Override
    public void updateTime(long span) {

    }
}
