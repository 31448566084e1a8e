/*
 * Handle for one request, offering callback delivery, blocking execution and cancellation; async
 * returns the call for chaining.
 */
package com.taltevel.common.async.http.builder;

public interface Call<T> {
    Call<T> async(Callback<T> callback);

    /**
     * 取消请求，<b>此方法必须在UI线程调用</b>
     */
    void cancel(boolean mayInterruptIfRunning);

    boolean isCanceled();

    /**
     * 发起请求，并阻塞等待请求结束并获取返回结果
     *
     * @return response结果
     */
    IResponse<T> sync();
}
