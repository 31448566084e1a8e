/*
 * Receives the outcome of an asynchronous Call; DefaultCall posts it on the main thread.
 */
package com.taltevel.common.async.http.builder;

public interface Callback<T> {
    /**
     * @param resp
     *            response返回结果，可以判断resp.isSuccess()判断请求处理是否成功，
     *            也可以判断resp.error是否为null判断请求是否有异常
     */
    void onResponse(IResponse<T> resp);
}
