/*
 * Turns an OkHttp response body into T; DefaultCall calls it only for successful responses.
 */
package com.taltevel.common.async.http.builder;

import okhttp3.ResponseBody;

public interface BodyConverter<T> {
    T convert(ResponseBody body) throws Exception;
}
