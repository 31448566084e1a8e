package com.taltevel.common.async.http.builder;

public interface IResponse<T> {

    /**
     * @return 返回Response的Body
     */
    T body();

    /**
     * @return Http code
     */
    int code();

    /**
     * @return 返回throwable
     */
    Throwable throwable();

    /**
     * True only when both isNetworkSuccess and isParseSuccess are true.
     */
    boolean isSuccess();

    /**
     * 网络正确
     *
     * @return
     */
    boolean isNetworkSuccess();

    boolean isParseSuccess();

    @Deprecated
    okhttp3.Response getOkResp();
}
