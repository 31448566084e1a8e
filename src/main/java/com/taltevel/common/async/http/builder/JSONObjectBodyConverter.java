/*
 * Reads the whole body into memory as a string and parses it as a JSON object. A body that is not
 * a JSON object throws JSONException.
 */
package com.taltevel.common.async.http.builder;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class JSONObjectBodyConverter implements BodyConverter<JSONObject> {
    @Override
    public JSONObject convert(ResponseBody body) throws Exception {
        return new JSONObject(body.string());
    }
}
