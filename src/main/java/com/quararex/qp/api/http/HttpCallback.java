/*
 * Receives a request's outcome from HttpGateway: onSuccess, onFailure or onError, then onComplete.
 */
package com.quararex.qp.api.http;

public abstract interface HttpCallback<T extends HttpResult> {
    public abstract void onError();

    public abstract void onFailure(HttpResult result);

    public abstract void onComplete();

    public abstract void onSuccess(T result)
            throws Exception;
}
