/*
 * Blocking HTTP helpers built on the Apache HttpClient that ships with Android. get, postForm and
 * postBytes rewrite the URL with serverUrl, build the request and hand it to execute. execute sets
 * timeouts, may route through the platform proxy, retries in two specific cases, and returns the
 * response body as a string or null. buildSignature separately signs a request URI through
 * CryptoUtils.
 */
package com.quararex.youni.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.UserAgentUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class HttpUtils {

    /**
     * The context lets execute look up the Wi-Fi service; the result is null on any failure.
     */
    public static String get(Context context, String url) {
        return execute(context, new HttpGet(serverUrl(url)));
    }

    /**
     * Null or empty params send a POST with no body, and HashMap iteration order decides the field
     * order. If the UTF-8 entity cannot be built, the post goes out without a body.
     */
    public static String postForm(Context context, String url, HashMap<String, String> params) {
        HttpPost post = new HttpPost(serverUrl(url));
        if (params != null && params.size() > 0) {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            for (String key : params.keySet()) {
                String value = params.get(key);
                data.add(new BasicNameValuePair(key, value));
            }
            try {
                post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return execute(context, post);
    }

    public static String postBytes(Context context, String url, byte[] bytes) {
        HttpPost post = new HttpPost(serverUrl(url));
        post.setEntity(new ByteArrayEntity(bytes));
        return execute(context, post);
    }

    public static String execute(Context context, HttpUriRequest request) {
        request.addHeader("User-Agent-YN", UserAgentUtils.getUserAgent());

        boolean retry = true;
        boolean setProxy = false;
        // A new client is created per call, so no connection is reused between calls.
        DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams httpParams = client.getParams();
        // Allows 20 s to connect and 30 s of socket inactivity while reading.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        int retryCount = 0;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The platform default proxy is used only when Wi-Fi is switched off and a proxy host is
        // configured. setProxy records this so that a later failure can retry without it.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            String proxyHost = android.net.Proxy.getDefaultHost();
            if (!TextUtils.isEmpty(proxyHost)) {
                int proxyPort = android.net.Proxy.getDefaultPort();
                HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
                httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                setProxy = true;
            }
        }
        try {
            // Each retry path can fire only once: retryCount guards the lookup retry and setProxy
            // guards the proxy retry. So at most three attempts are made in all.
            while (retry) {
                try {
                    HttpResponse response = client.execute(request);
                    HttpEntity resEntity = response.getEntity();
                    // A response with no entity also ends the loop, and the method then returns
                    // null.
                    retry = false;
                    if (resEntity != null) {
                        // Uses the entity's own charset if it declares one, and UTF-8 otherwise.
                        String strResult = EntityUtils.toString(resEntity, "utf-8");
                        resEntity.consumeContent();
                        return strResult;
                    }
                } catch (UnknownHostException e) {
                    retry = false;
                    if (retryCount == 0) {
                        retry = true;
                        retryCount++;
                        String host = request.getURI().getHost();
                        try {
                            // Reaches into InetAddress's private static cache by field name. On
                            // runtimes without these fields, the exception is printed and ignored.
                            final Field hostNamesCacheField = InetAddress.class.getDeclaredField("addressCache");
                            hostNamesCacheField.setAccessible(true);
                            final Object hostNamesCacheObject = hostNamesCacheField.get(InetAddress.class);
                            final Field cacheMapField = hostNamesCacheObject.getClass().getDeclaredField("map");
                            cacheMapField.setAccessible(true);
                            @SuppressWarnings("unchecked")
                            final Map<String, Object> cacheMap = (Map<String, Object>) cacheMapField
                                    .get(hostNamesCacheObject);
                            Object hostCacheEntry = cacheMap.get(host);
                            if (hostCacheEntry != null) {
                                final Field expiryField = hostCacheEntry.getClass().getDeclaredField("addresses");
                                expiryField.setAccessible(true);
                                final InetAddress[] addresses = (InetAddress[]) expiryField.get(hostCacheEntry);
                                if (addresses != null) {
                                    // An entry with an empty address list is dropped, so the retry
                                    // performs a fresh lookup instead of reusing that entry.
                                    if (addresses.length <= 0) {
                                        cacheMap.remove(host);
                                    }
                                }
                            }
                        } catch (SecurityException e1) {
                            e1.printStackTrace();
                        } catch (NoSuchFieldException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    retry = false; // 发生异常，中断重试
                    // Other failures are retried once without the proxy when one was set;
                    // otherwise the loop stops and null is returned.
                    if (setProxy) {
                        httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
                        setProxy = false;
                        retry = true;
                    }
                }
            }
        } finally {
            // Runs on every exit, including the return above. The body string has already been
            // read by then, so the result is unaffected.
            request.abort();
        }
        return null;
    }

    /**
     * Where the app's servers are: each request URL keeps its path and query, and its scheme, host
     * and port become those of the system property "youni.server" (the local stand-in), or
     * http://127.0.0.1:18080 when it is unset.
     */
    public static String serverUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceFirst("^https?://[^/?#]+", System.getProperty("youni.server", "http://127.0.0.1:18080"));
    }

    /**
     * Passes AppInfo.getAppLabel for the app context, together with the UTF-8 bytes of requestURI,
     * to CryptoUtils.sign, then encodes the result with CryptoUtils.encode. The empty string comes
     * back only if UTF-8 is unsupported, which every Java platform rules out.
     */
    public static String buildSignature(String requestURI) {
        String signature;
        try {
            signature = CryptoUtils.encode(CryptoUtils.sign(AppInfo.getAppLabel(AppContext.getInstance()), requestURI
                    .getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            signature = "";
        }
        return signature;
    }

}
