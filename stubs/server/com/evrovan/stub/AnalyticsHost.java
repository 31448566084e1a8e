package com.evrovan.stub;

/**
 * pb.analytics.example: where the BQ collector posts (pv.gif?uigs_productid=...&log=...). StubServer
 * records every request (query and body); a POST carrying the lake id and log version is taken
 * with 200, the only thing the collector reads as success.
 */
class AnalyticsHost implements StubServer.Host {

    @Override
    public void handle(StubServer.Request request) throws Exception {
        if ("POST".equals(request.method) && "/pv.gif".equals(request.path)
                && request.params.containsKey("uigs_productid") && request.params.containsKey("log")) {
            request.send(200, null, new byte[0]);
        } else {
            request.notFound();
        }
    }
}
