/*
 * Serializable result of one request: status code and text, body length, the decoded message of
 * type RespMsg, and a completed marker that starts false. release drops only the message, so the
 * status fields stay readable afterwards.
 */
package com.quararex.youni.http;

import java.io.Serializable;

public final class HttpResponse<RespMsg> implements Serializable {
    private static final long serialVersionUID = -1149487785795203650L;

    /**
     * Stays 0 until setStatusCode runs.
     */
    private int statusCode;
    private String statusText;
    /**
     * Set by the caller; nothing here checks it against the message.
     */
    private int bodyLength;
    private RespMsg message;
    private boolean completed;

    public HttpResponse() {
        completed = false;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final RespMsg getMessage() {
        return message;
    }

    public final void setMessage(RespMsg message) {
        this.message = message;
    }

    public final int getBodyLength() {
        return bodyLength;
    }

    public final void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final boolean getCompleted() {
        return completed;
    }

    public final void setCompleted(boolean completed) {
        this.completed = true;
    }

    /** Lets go of the decoded message once the caller has read it. */
    public final void release() {
        message = null;
    }
}
