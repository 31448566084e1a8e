/*
 * Null-safe check that a collection has at least one element.
 */
package com.evrovan.translator.utils;

import java.util.Collection;

public class ListUtils {

    public static boolean isNotEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }
}
