/*
 * Describes one request for HttpGateway: subclasses supply the URL, an optional body and a factory
 * for the typed result, and set method to GET, POST or PUT.
 */
package com.quararex.qp.api.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpRequest<T extends HttpResult> {
    public String method = "GET";

    public abstract T createErrorResult(int statusCode);

    public HttpEntity getBody() throws Exception {
        return null;
    }

    public abstract String getUrl();

    protected static List<NameValuePair> toNameValuePairs(Map<String, Object> params) throws Exception {
        List list = null;
        // Returns null rather than an empty list for a null or empty map, and skips null values,
        // e.g. {a=1, b=null} gives [a=1].
        if ((params != null) && (params.entrySet().size() > 0)) {
            list = new ArrayList();
            for (Map.Entry entry : params.entrySet())
                if (entry.getValue() != null)
                    list.add(new BasicNameValuePair((String) entry.getKey(), entry.getValue().toString()));
        }
        return list;
    }
}
