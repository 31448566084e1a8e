/*
 * Times one HTTP exchange from start to a success or failure stop and passes the elapsed
 * wall-clock milliseconds and URI to overridable hooks.
 */
package com.taltevel.common.async.http.builder;

import java.net.URI;

/**
 * 网络请求状态统计
 *
 */

public abstract class HttpStat {

    private long mStart;
    private URI mUri;

    /**
     * stat开始
     *
     * @param uri
     */
    public void start(URI uri) {
        // Must run before either stop method; otherwise mStart is 0 and the duration becomes the
        // raw current time.
        mStart = System.currentTimeMillis();
        mUri = uri;
    }

    void stopForSuccess() {
        long duration = System.currentTimeMillis() - mStart;
        onSuccess(mUri, duration);
    }

    /**
     * code is 0 with a throwable for transport errors, and the HTTP status with null for non-2xx
     * replies.
     */
    void stopForFailed(int code, Throwable throwable) {
        long duration = System.currentTimeMillis() - mStart;
        onFailed(mUri, duration, code, throwable);
    }

    /**
     * Empty by default; subclasses override only the outcomes they care about.
     */
    public void onSuccess(URI uri, long duration) {
    }

    public void onFailed(URI uri, long duration, int code, Throwable throwable) {
    }

}
