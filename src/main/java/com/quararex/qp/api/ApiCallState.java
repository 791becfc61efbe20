/*
 * Holds a gateway plus the finished flag and HttpResult that ApiResponseHandler fills in during a
 * call.
 */
package com.quararex.qp.api;

import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.api.http.HttpResult;

public class ApiCallState {
    protected final HttpGateway gateway;
    public Boolean finished;
    public HttpResult response;

    public ApiCallState(HttpGateway gateway) {
        this.gateway = gateway;
    }
}
