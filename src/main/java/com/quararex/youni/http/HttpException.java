/*
 * Checked exception for HTTP failures, built either empty or around a cause.
 */
package com.quararex.youni.http;

public final class HttpException extends Exception {

    public HttpException() {
        super();
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }
}
