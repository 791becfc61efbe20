/*
 * Blocking HTTP GET and local address lookup for the search tasks. httpGet returns a map with the
 * status code under StatusCode and the trimmed body under RevData, letting network and protocol
 * exceptions propagate for callers to classify. getLocalIp scans network interfaces and caches the
 * first non-loopback address without a colon in a static field.
 */
package com.helper.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

//公共HTTP函数库
public final class HttpHelper {

    private static String tag = "NetHelper";
// ------------------------------ FIELDS ------------------------------

    private static int connectTimeout = (20 * 1000);
    /**
     * Both timeouts are in milliseconds, 20 seconds each, applied to each client built in httpGet.
     */
    private static int socketTimeout = (20 * 1000);
    private static String localIp = null;

    //HttpGet方式获取数据
    public static Map<String, Object> httpGet(String url) throws ClientProtocolException, IOException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        HttpParams params = new BasicHttpParams();
        params.setParameter("charset", "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        // A new client per call, shut down in the finally block, so no connection is reused
        // between requests.
        HttpClient httpclient = new DefaultHttpClient(params);
        url = url.trim();
        // The helper servers are where the system property "youni.server" says, when it is set;
        // the path and query stay.
        if (System.getProperty("youni.server") != null) {
            url = url.replaceFirst("^https?://[^/]+", System.getProperty("youni.server"));
        }
        HttpGet get = new HttpGet(url);

        try {
            // Any status, including error statuses, is returned rather than thrown; failures to
            // connect or read raise exceptions instead.
            HttpResponse response = httpclient.execute(get);
            // Stored as an autoboxed Integer, which AnswerSearchTask casts back.
            retMap.put("StatusCode", response.getStatusLine().getStatusCode());
            String revData = EntityUtils.toString(response.getEntity());
            retMap.put("RevData", revData != null ? revData.trim() : revData);

            return retMap;
        } finally {
            // Runs after the body has been read into a string, so shutting down does not cut the
            // read short.
            httpclient.getConnectionManager().shutdown();
        }
    }

    public static String getLocalIp() {
        String internalIp = null;
        try{

                // Only a found address is cached; a null result is not, so later calls scan again.
                if (localIp!=null)
                {
                    return localIp;
                }

                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String hostAddress = inetAddress.getHostAddress();
                            //跳过IPv6地址
                            if (hostAddress.indexOf(":")>0)
                            {continue;}
                            localIp = hostAddress;
                            return localIp;
                        }
                    }
                }

            }

        catch (Exception ex){
                //获取失败时返回null
            }
            return internalIp;
    }

}
