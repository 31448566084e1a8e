/*
 * String key-value storage contract that DefaultLocalStorage implements with one file per key.
 */
package com.evrovan.translator.core;

import android.support.annotation.Nullable;

/**
 * 翻译器的本地存储(如规则)，按key存取字符串
 */
public interface LocalStorage {

    /**
     * @return null 没有存过
     */
    @Nullable
    String get(String key);

    void put(String key, String value);
}
