/*
 * Serializes a request body of type T into raw bytes.
 */
package com.taltevel.common.async.http.builder;

public interface BodyBuilder<T> {
    byte[] build(T body);
}
