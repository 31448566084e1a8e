/*
 * Declares an empty public class with no fields or methods.
 */
package com.taltevel.common.zoomimagegroup;

public class DefaultImageUtil {
}
