/*
 * Base result holding an HTTP status; isSuccess treats 200–299 as success, e.g. 204 passes and 300
 * fails, and subclasses parse the body.
 */
package com.quararex.qp.api.http;

import java.io.InputStream;

public abstract class HttpResult {
    protected int statusCode;

    public HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    abstract void parseBody(InputStream stream) throws Exception;

    public final boolean isSuccess() {
        return (this.statusCode >= 200) && (this.statusCode < 300);
    }

}
