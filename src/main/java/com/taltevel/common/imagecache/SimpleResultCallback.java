/*
 * A LoadResultCallback that ignores all events; override only those needed.
 */
package com.taltevel.common.imagecache;

public class SimpleResultCallback implements LoadResultCallback {

    @Override
    public void onSuccess(String url, ImgSource imgSource) {
    }

    @Override
    public void onCancel(String url) {
    }

    @Override
    public void onError(String url, ErrorType errorType) {
    }

}
