/*
 * Null check that returns its argument, so it can wrap a super constructor argument.
 */
package com.taltevel.common.imagecache.drawable;

class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws NullPointerException reference 为 null 时
     */
    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
