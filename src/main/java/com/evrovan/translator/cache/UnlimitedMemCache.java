/*
 * Keeps every entry in an unbounded ConcurrentHashMap, so entries leave only through remove or
 * clear; trim and updateTime do nothing, and null keys or values are rejected by the map.
 */
package com.evrovan.translator.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UnlimitedMemCache<T> implements Cache<T> {
    Map<String, T> mDatas = new ConcurrentHashMap<>();

    public UnlimitedMemCache() {
    }

    @Override
    public void put(String key, T info) {
        mDatas.put(key, info);
    }

    @Override
    public void remove(String key) {
        mDatas.remove(key);
    }

    @Override
    public T get(String url) {
        return mDatas.get(url);
    }

    @Override
    public void clear() {
        mDatas.clear();
    }

    @Override
    public void trim() {

    }

    @Override
    public boolean isOutOfUpdateSpan() {
        // Returns true on every call, since no time is recorded.
        return true;
    }

    @Override
    public void updateTime(long span) {

    }
}
