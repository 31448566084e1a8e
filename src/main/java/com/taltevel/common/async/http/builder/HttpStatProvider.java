/*
 * Factory that EasyHttp's interceptor asks for a new HttpStat on every network exchange.
 */
package com.taltevel.common.async.http.builder;

/**
 * HttpStat 提供者
 *
 */

public abstract class HttpStatProvider {

    public abstract HttpStat createHttpStat();

}
