package com.android.internal.util;

/**
 * Stand-in for the hidden framework interface of this name, which android-all 15 no longer has.
 * ListUtils filters with it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
