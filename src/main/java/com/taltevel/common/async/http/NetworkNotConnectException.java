/*
 * Checked exception a NetworkConnector throws when the network is unavailable. DefaultCall catches
 * it before any request is built and hands it back as the error of a Response with no body and no
 * raw response.
 */
package com.taltevel.common.async.http;

/**
 * 当网络不可用的时候抛此异常
 */
public class NetworkNotConnectException extends Exception {

    private static final long serialVersionUID = 2518896461705989901L;

    public NetworkNotConnectException() {
    }

    public NetworkNotConnectException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkNotConnectException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NetworkNotConnectException(Throwable throwable) {
        super(throwable);
    }

}
