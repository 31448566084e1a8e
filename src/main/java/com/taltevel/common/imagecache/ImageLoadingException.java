/*
 * Checked exception that carries the ErrorType of a failed image load.
 */
package com.taltevel.common.imagecache;

public class ImageLoadingException extends Exception {

    final public ErrorType mErrorType;

    public ImageLoadingException(ErrorType errorType) {
        mErrorType = errorType;
    }
}
