/*
 * Checked exception for a request URL that cannot be used; DefaultCall catches it while building
 * the OkHttp call and returns it inside a Response.
 */
package com.taltevel.common.async.http;

public class IllegalUrlException extends Exception {

    public IllegalUrlException() {
    }

    public IllegalUrlException(String detailMessage) {
        super(detailMessage);
    }

    public IllegalUrlException(String detailMessage,Throwable throwable){
        super(detailMessage,throwable);
    }

    public IllegalUrlException(Throwable throwable){
        super(throwable);
    }
}
