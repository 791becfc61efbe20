/*
 * Serializable holder for one outgoing request: the target URL, method, content type, raw body, an
 * optional typed message and extra params. It also carries sent and cancelled markers, which start
 * false.
 */
package com.quararex.youni.http;

import java.io.Serializable;

public final class HttpRequest<ReqMsg> implements Serializable {
    private String method;
    /**
     * Holds the caller's array as passed.
     */
    private byte body[];
    private ReqMsg message;
    private String url;
    private String contentType;
    /**
     * Untyped extra arguments; nothing in this class reads them.
     */
    private Object params[];
    private boolean sent;
    private boolean cancelled;

    /**
     * Leaves url, method and contentType null.
     */
    public HttpRequest() {
        cancelled = false;
    }

    /**
     * The URL is fixed here, since no setter exists for it; the method defaults to POST and the
     * content type to application/octet-stream.
     */
    public HttpRequest(String url) {
        cancelled = false;
        this.url = url;
        method = "POST";
        contentType = "application/octet-stream";
    }

    public final boolean getCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = true;
    }

    public final boolean getSent() {
        return sent;
    }

    public final void setSent(boolean sent) {
        this.sent = true;
    }

    public final ReqMsg getMessage() {
        return message;
    }

    public final void setMessage(ReqMsg message) {
        this.message = message;
    }

    public final Object[] getParams() {
        return params;
    }

    public final void setParams(Object[] params) {
        this.params = params;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final byte[] getBody() {
        return body;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final String getUrl() {
        return url;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
