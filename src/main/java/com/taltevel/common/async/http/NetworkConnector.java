/*
 * Optional pre-request connectivity check; throwing NetworkNotConnectException aborts the request.
 */
package com.taltevel.common.async.http;

public interface NetworkConnector {
    void checkConnect() throws NetworkNotConnectException;
}
