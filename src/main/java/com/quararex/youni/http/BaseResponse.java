/*
 * Holds one parsed HTTP reply: content type, length, encoding, HTTP status and a parse state,
 * while subclasses turn the body text into fields through parseBody. RequestDispatcher creates
 * instances, calls begin, records the status, sets the parse state and then passes the body to
 * parseBody.
 */
package com.quararex.youni.http;

import java.io.Serializable;

public abstract class BaseResponse implements Serializable {

    private String contentType;

    private int contentLength;

    private String contentEncoding;

    private int httpCode;

    /**
     * Starts at 0; RequestDispatcher sets 5 after the resultCode check in onResponse and 6 for
     * HTML or WML replies.
     */
    private int parseState = 0;

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final void setHttpCode(int code) {
        httpCode = code;
    }

    public final int getParseState() {
        return parseState;
    }

    public final void setParseState(int state) {
        this.parseState = state;
    }

    public abstract void begin();

    public final int getContentLength() {
        return contentLength;
    }

    public final void setContentLength(int len) {
        this.contentLength = len;
    }

    public final String getContentEncoding() {
        return contentEncoding;
    }

    public final void setContentEncoding(String encoding) {
        this.contentEncoding = encoding;
    }

    public abstract void parseBody(String bodyString) throws HttpException;

    /**
     * Removes every backspace, tab and form-feed character (octal escapes \010, \011, \014), the
     * same cleanup onResponse applies before its JSON check.
     */
    protected static String stripControlChars(String text) {
        String bodyString = text.replaceAll("\010", "").replaceAll("\011", "")
                .replaceAll("\014", "");
        return bodyString;
    }

}
