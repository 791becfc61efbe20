/*
 * Carries one outgoing HTTP request: method, URL, content type, raw body bytes and a callback.
 * Subclasses supply a path through getPath and can build form fields with encodeParam, whose
 * percent-encoding is switched by urlEncoded.
 */
package com.quararex.youni.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class BaseRequest implements Serializable {

    // post or get
    protected String method;

    protected RequestCallback callback;

    protected String url;

    protected String contentType;

    /**
     * Read only by encodeParam; true means each value is percent-encoded as UTF-8.
     */
    protected boolean urlEncoded = true;

    // body of request in bin
    protected byte[] body;

    /**
     * Until setMethod or setContentType change them, requests go out as a form-encoded POST; url,
     * body and callback start null.
     */
    protected BaseRequest() {
        method = "POST";
        contentType = "application/x-www-form-urlencoded";
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public abstract String getPath();

    public final void setBody(byte[] b) {
        this.body = b;
    }

    /**
     * builds key=val, URL-encoding val when urlEncoded is set
     */
    protected final String encodeParam(String key, String val) {
        // With encoding on, a null val yields "key=" and "a b" yields "key=a+b". With encoding
        // off, val is appended as is, so null yields "key=null". UTF-8 is a charset every Java
        // platform must support, so the catch is not expected to run.
        StringBuffer buffer = new StringBuffer();
        buffer.append(key);
        buffer.append("=");
        if (urlEncoded) {
            try {
                if (val == null) {
                    buffer.append(URLEncoder.encode("", "utf-8"));
                } else {
                    buffer.append(URLEncoder.encode(val, "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            buffer.append(val);
        }
        return buffer.toString();
    }
}
