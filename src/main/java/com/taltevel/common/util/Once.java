package com.taltevel.common.util;

public class Once {
    /**
     * Must be set through setInternalImpl before any other call; every method throws
     * IllegalStateException while it is null.
     */
    static OnceInternal sInternal;

    public static void setInternalImpl(OnceInternal impl) {
        sInternal = impl;
    }

    /**
     * @return has done task with the key
     */
    public static boolean beenDone(String key) {
        checkInternalNotNull();
        return sInternal.getBoolean(key, false);
    }

    /**
     * mark the key done.
     * the check method {@link #beenDone(String)}
     */
    public static void markBeenDone(String key) {
        checkInternalNotNull();
        sInternal.putBoolean(key, true);
    }

    public static boolean everyWeek(String key) {
        // 7 days = 604,800,000 ms, which still fits in int arithmetic.
        return every(key, 7 * 24 * 60 * 60 * 1000);
    }

    /**
     * check whether to do the task
     * @return true need to do task
     */
    public static boolean every(String key,long intervalMillSecond) {
        checkInternalNotNull();
        long last = sInternal.getLong(key,0);
        // A stored 0 means never marked, so the first check is true; after that, true only once
        // strictly more than the interval has passed.
        return last==0||System.currentTimeMillis()-last>intervalMillSecond;
    }

    /**
     * mark the key done.
     * the check method {@link #every(String, long)}
     */
    public static void markEveryDone(String key) {
        checkInternalNotNull();
        sInternal.putLong(key,System.currentTimeMillis());
    }

    private static void checkInternalNotNull() {
        if (sInternal == null) {
            throw new IllegalStateException("not init");
        }
    }
}
