/*
 * Executes one OkHttp request built by EasyHttp, either asynchronously or blocking, and wraps each
 * outcome in a Response of body, raw response and error. Both paths first run the optional
 * EasyHttp.sNetworkConnector check and then buildOkCall, storing the call in mOkCall for cancel
 * and the posted callbacks to read. In async mode every callback is posted to the main thread, and
 * results are dropped once the OkHttp call is cancelled. The body is converted with the supplied
 * BodyConverter only when the status is successful. Each async or sync run replaces mOkCall, so
 * cancel acts on the latest call.
 */
package com.taltevel.common.async.http.builder;

import android.os.Handler;
import android.os.Looper;

import com.taltevel.common.async.http.IllegalUrlException;
import com.taltevel.common.async.http.NetworkNotConnectException;

import java.io.IOException;

import okhttp3.internal.Util;

public class DefaultCall<T> implements Call<T> {

    private EasyHttp mHttp;
    private BodyConverter<T> mConverter;
    private okhttp3.Call mOkCall;

    /**
     * Set by cancel and reported by isCanceled; the delivery paths test mOkCall.isCanceled
     * instead.
     */
    private boolean mIsCanceled;

    public DefaultCall(EasyHttp http, BodyConverter<T> converter) {
        mHttp = http;
        mConverter = converter;
    }

    @Override
    public Call<T> async(final Callback<T> callback) {
        // A main-looper Handler is created per async call, so callbacks run on the UI thread even
        // when async is called from a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            if (EasyHttp.sNetworkConnector != null) {
                EasyHttp.sNetworkConnector.checkConnect();
            }
            mOkCall = mHttp.buildOkCall(); // 构造一个OkHttp Call
        } catch (NetworkNotConnectException ex) {
            // Early failures are posted to the main thread, never invoked inline, with a null body
            // and a null raw response.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        callback.onResponse(new Response<T>(null, null,
                                ex));
                    }
                });
            }
            // mOkCall is left as it was on this path, so cancel has no new OkHttp call to stop.
            return this;
        } catch (IllegalUrlException ex) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResponse(new Response<T>(null, null,
                                ex));
                    }
                });
            }
            return this;
        }

        // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks below run
        // there, not on the main thread.
        mOkCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException ex) {
                // An IOException whose message is exactly "Canceled" produces no callback; that is
                // how a cancelled call is recognised here.
                if ("Canceled".equals(ex.getMessage())) {
                    return;
                }
                if (callback != null) {
                    onResponseException(null, ex, handler, callback);
                }
            }

            @Override
            public void onResponse(okhttp3.Call call,
                                   final okhttp3.Response response) {
                if (callback != null) {
                    T body = null;
                    try {
                        // Non-successful statuses skip conversion and are delivered with a null
                        // body and null error, so callers must look at the raw response. For
                        // example, a 404 yields Response(null, response, null).
                        if (response.isSuccessful()) {
                            body = mConverter.convert(response.body());
                        }
                        final T finalBody = body;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the main thread at delivery time, so a cancel made
                                // after the network finished but before this runnable runs still
                                // suppresses the callback.
                                if (mOkCall.isCanceled()) {
                                    return;
                                }
                                callback.onResponse(new Response<T>(finalBody,
                                        response, null));
                            }

                        });
                    } catch (final Exception ex) {
                        // Converter failures are delivered with the raw response attached, so the
                        // status and headers remain available.
                        onResponseException(response, ex, handler, callback);
                    } catch (AssertionError assertionError) {
                        // Every AssertionError is rethrown on the dispatcher thread unless
                        // okhttp's Util identifies it as the Android getsockname error. That one
                        // is wrapped in an IOException and reported like any other failure.
                        if (!Util.isAndroidGetsocknameError(assertionError)) {
                            throw assertionError;
                        }
                        onResponseException(response, new IOException(assertionError), handler, callback);
                    }
                } else {
                    // With no callback nobody reads the body, so it is closed here to release the
                    // connection.
                    safeClose(response);
                }
            }
        });
        return this;
    }

    /**
     * 当取得response回调结果时，发生了异常
     */
    private void onResponseException(final okhttp3.Response response,
                                     final Exception exception, Handler handler,
                                     final Callback<T> callback) {
        // Uses the same cancellation check as the success path; the body is always null here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOkCall.isCanceled()) {
                    return;
                }
                callback.onResponse(new Response<T>(null, response, exception));
            }
        });
    }

    /**
     * 安全关闭okhttp的resp的连接
     */
    private void safeClose(okhttp3.Response response) {
        // Failures from a missing body or from close are ignored because nothing waits for this
        // response.
        try {
            response.body().close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The flag is set first, so isCanceled reports true even when no OkHttp call exists yet.
     * Cancelling mOkCall makes any callbacks already posted exit at their isCanceled check.
     */
    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        mIsCanceled = true;
        if (mOkCall != null) {
            mOkCall.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Blocks the calling thread until the response arrives and converts the body inline. Checked
     * failures are returned rather than thrown: NetworkNotConnectException, IOException and
     * IllegalUrlException each yield a Response with a null body and a null raw response. Unlike
     * async, a cancelled call here comes back as an IOException error instead of being dropped.
     */
    @Override
    public Response<T> sync() {
        try {
            if (EasyHttp.sNetworkConnector != null) {
                EasyHttp.sNetworkConnector.checkConnect();
            }
            mOkCall = mHttp.buildOkCall(); // 构造一个OkHttp Call
            okhttp3.Response okResp = mOkCall.execute();
            if (okResp.isSuccessful()) {
                try {
                    T body = mConverter.convert(okResp.body());
                    return new Response<T>(body, okResp, null);
                } catch (Exception ex) {
                    return new Response<T>(null, okResp, ex);
                } catch (AssertionError assertionError) {
                    if (!Util.isAndroidGetsocknameError(assertionError)) {
                        throw assertionError;
                    }
                    return new Response<T>(null, okResp, new IOException(assertionError));
                }
            } else {
                return new Response<T>(null, okResp, null);
            }
        } catch (NetworkNotConnectException e) {
            return new Response<T>(null, null, e);
        } catch (IOException e) {
            return new Response<T>(null, null, e);
        } catch (IllegalUrlException e) {
            return new Response<T>(null, null, e);
        }
    }
}
