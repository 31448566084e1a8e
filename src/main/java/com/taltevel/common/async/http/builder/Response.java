/*
 * Holds the result of one request: the converted body, the raw OkHttp response and any error, with
 * success flags fixed at construction.
 */
package com.taltevel.common.async.http.builder;

/**
 * 通常一个Response的创建需要通过{@link okhttp3.Call}(网络获取)和 {@link BodyConverter}(数据转化)
 * 组装而成
 */
public class Response<T> implements IResponse<T> {

    T mBody;

    okhttp3.Response mOkResp;
    Throwable mThrowable;

    boolean mIsNetworkSuccess;
    boolean mIsParseSuccess;

    public Response(T body, okhttp3.Response okResp, Throwable throwable) {
        mBody = body;
        mOkResp = okResp;
        mThrowable = throwable;
        // isSuccessful covers only 200–299 status codes, so a 404 reply leaves both flags false
        // even though a response exists.
        mIsNetworkSuccess = okResp != null && okResp.isSuccessful();
        // Parse success implies network success, so isSuccess below is true exactly when this flag
        // is true.
        mIsParseSuccess = mIsNetworkSuccess && mThrowable == null && body != null;
    }

    @Override
    public T body() {
        return mBody;
    }

    @Override
    public int code() {
        // 0 means no HTTP response was received, the same convention HttpStat uses for transport
        // failures.
        return mOkResp != null ? mOkResp.code() : 0;
    }

    @Override
    public Throwable throwable() {
        return mThrowable;
    }

    @Override
    public boolean isSuccess() {
        return mIsNetworkSuccess && mIsParseSuccess;
    }

    @Override
    public boolean isNetworkSuccess() {
        return mIsNetworkSuccess;
    }

    @Override
    public boolean isParseSuccess() {
        return mIsParseSuccess;
    }

    @Override
    public okhttp3.Response getOkResp() {
        return mOkResp;
    }

    @Override
    public String toString() {
        return "Response{" +
                "mBody=" + mBody +
                ", mThrowable=" + mThrowable +
                ", mIsNetworkSuccess=" + mIsNetworkSuccess +
                ", mIsParseSuccess=" + mIsParseSuccess +
                ", mOkResp=" + mOkResp +
                '}';
    }
}
