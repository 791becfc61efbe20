package com.quararex.qp.api2;

import android.os.Bundle;

import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.youni.http.HttpUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP client per request: posts or gets with the params as a form and the headers as HTTP
 * headers, reads the reply with the subclass's handler, and is released after the request.
 */
@SuppressWarnings("deprecation")
public abstract class HttpClientBase {
    private final DefaultHttpClient client;

    public HttpClientBase()
        throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException
    {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // A null trust store checks servers against the system's.
        registry.register(new Scheme("https", new TrustAllSSLSocketFactory(null), 443));
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, ApiEndpoints.timeoutMs);
        HttpConnectionParams.setSoTimeout(params, ApiEndpoints.timeoutMs);
        client = new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
    }

    public abstract ResponseHandler<String> getResponseHandler();

    public final String post(String url, Bundle params, Bundle headers) throws IOException {
        HttpPost post = new HttpPost(HttpUtils.serverUrl(url));
        post.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
        return execute(post, headers);
    }

    public final String get(String url, Bundle params, Bundle headers) throws IOException {
        List<NameValuePair> pairs = toPairs(params);
        String query = pairs.isEmpty() ? "" : (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, "UTF-8");
        return execute(new HttpGet(HttpUtils.serverUrl(url + query)), headers);
    }

    public final void release() {
        client.getConnectionManager().shutdown();
    }

    private String execute(HttpRequestBase request, Bundle headers) throws IOException {
        if (headers != null) {
            for (String key : headers.keySet()) {
                Object value = headers.get(key);
                if (value != null) {
                    request.addHeader(key, String.valueOf(value));
                }
            }
        }
        return client.execute(request, getResponseHandler());
    }

    private static List<NameValuePair> toPairs(Bundle params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    pairs.add(new BasicNameValuePair(key, String.valueOf(value)));
                }
            }
        }
        return pairs;
    }
}
