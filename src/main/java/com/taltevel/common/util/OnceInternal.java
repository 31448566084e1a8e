/*
 * Boolean and long storage by key, with a fallback default on each read, supplied from outside for
 * Once.
 */
package com.taltevel.common.util;

/**
 * Once 的存储, 由使用者通过 Once.setInternalImpl 提供
 */
public interface OnceInternal {
    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);

    long getLong(String key, long defValue);

    void putLong(String key, long value);
}
