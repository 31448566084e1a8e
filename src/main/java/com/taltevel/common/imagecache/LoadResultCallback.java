package com.taltevel.common.imagecache;

/**
 * Outcome of one load. An empty URL gives onError with EmptyUrl, and errorType may be null.
 */
public interface LoadResultCallback {
    /**
     * 
     * <br/>Description: called when success get response
     * 
     * @param url
     * @param imgSource
     */
    public void onSuccess(String url, ImgSource imgSource);

    /**
     * 
     * <br/>Description: called when load fail
     * 
     * @param url
     * @param errorType
     */
    public void onError(String url, ErrorType errorType);
    
    /**
     * 
     * <br/>Description: call when the request is canceled
     * 
     * @param url
     */
    public void onCancel(String url);
}
