/*
 * Returns the entire body as a string; OkHttp decodes it with the Content-Type charset, or UTF-8
 * if none is given.
 */
package com.taltevel.common.async.http.builder;

import java.io.IOException;

import okhttp3.ResponseBody;

public class StringBodyConverter implements BodyConverter<String> {
    @Override
    public String convert(ResponseBody body) throws IOException {
        return body.string();
    }
}
