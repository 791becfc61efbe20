/*
 * Runs one HTTP request off the main thread and turns the reply into a response object for a
 * ResultCallback. When cacheOnly is set, sendRequest hands the request to RequestDispatcher.send.
 * Otherwise it builds the URL with auth parameters, sets proxy properties, opens an
 * HttpURLConnection and streams a POST body in one of three forms. It then reads, un-gzips and
 * optionally decrypts the reply. Network failures become responses carrying a parse state code
 * instead of thrown exceptions. The listener gets the result either on the worker thread right
 * after sending or later in onPostExecute, as chosen by the inline flag passed to setListener.
 */
package com.quararex.youni.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DigestUtils;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.async.BackgroundTask;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ConnectTimeoutException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.zip.GZIPInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RequestTask extends BackgroundTask {
    
    private static final String TAG = RequestTask.class.getSimpleName();
    
    /**
     * Connect and read timeouts in milliseconds: 60 and 20 seconds.
     */
    private static int CONNECT_TIMEOUT = 60000;
    private static int READ_TIMEOUT = 20000;
    
    /**
     * Bytes of streamed upload between progress reports.
     */
    private static int PROGRESS_STEP = 10 * 1024;
    
    private BaseRequest request;
    
    private ResultCallback listener;
    
    /**
     * When deliverInline is true the listener is called in onPostExecute; when false, sendRequest
     * calls it on the worker thread and returns null.
     */
    private boolean notifyProgress;
    private boolean deliverInline = true;
    
    /**
     * When true, sendRequest skips the network and returns whatever RequestDispatcher.send gives
     * for the request.
     */
    private boolean cacheOnly = false;
    
    private Context context;
    
    @Override
    protected final Object doInBackground(Object... params) {
        // The cast works only if the varargs array itself is a BaseRequest[], not an Object[]
        // holding requests; otherwise it throws ClassCastException. Only the first element is
        // used.
        return sendRequest((BaseRequest[]) params);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        BaseResponse response = (BaseResponse) result;
        try {
            // A null response here also covers the non-inline case, where sendRequest has already
            // delivered the result and returned null.
            if (listener != null && response != null) {
                listener.onResult(request, response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (notifyProgress) {
            publishProgress(new Integer[]{3});
        }
    }
    
    @Override
    protected final void onProgressUpdate(Object... values) {
        // Code 4 carries bytes sent so far and the total length in the next two slots; other codes
        // come as single-element arrays.
        Integer[] params = (Integer[]) values;
        super.onProgressUpdate(params);
        if (listener != null && notifyProgress) {
            // progress values are only unboxed; nothing is forwarded to the listener
            if (params[0] == 4) {
                params[1].intValue();
                params[2].intValue();
            } else {
                params[0].intValue();
            }
        } 
    }
    
    protected final BaseResponse sendRequest(BaseRequest... params) {
        
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        
        BaseResponse rsp = null;
        
        // The cache-only path bypasses the inline delivery check further down, so its result
        // always arrives through onPostExecute.
        if (cacheOnly) {
            request = params[0];
            rsp = RequestDispatcher.send(request);
        } else {
            try {
                request = params[0];
                String urlp = request.getPath();
                URL url;
                // For GET the path is a query string: a url ending a?b=1 with path c=2 becomes
                // a?b=1&c=2, and without a ? the two are joined with ?. For other methods urlp
                // stays the bare path and can later serve as the form body.
                if (!TextUtils.isEmpty(urlp) && request.getMethod().equals("GET")) {
                    String separator = "?";
                    if (request.getUrl().contains(separator)) {
                        separator = "&";
                    }
                    urlp = separator + urlp;
                    url = new URL(HttpUtils.serverUrl(appendAuthParams(request.getUrl() + urlp)));
                } else {
                    url = new URL(HttpUtils.serverUrl(appendAuthParams(request.getUrl())));
                }
                
                if (notifyProgress) {
                    publishProgress(new Integer[]{1});
                }
                
                WifiManager wifiMgr = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                String proxyHost = Proxy.getDefaultHost();
                // Proxy settings are JVM-wide system properties, so they affect every connection
                // in the process. They point to the default proxy only when Wi-Fi is off and a
                // non-empty proxy host exists; otherwise they are cleared.
                boolean wifiOff = !wifiMgr.isWifiEnabled()
                        && proxyHost != null
                        && !"".equals(proxyHost);
                 if (wifiOff) {
                     System.getProperties().setProperty("http.proxyHost",
                             Proxy.getDefaultHost());
                     System.getProperties().setProperty(
                             "http.proxyPort",
                             String.valueOf(Proxy.getDefaultPort()));
                 } else {
                     System.getProperties().remove("http.proxyHost");
                     System.getProperties().remove("http.proxyPort");
                 }
                // Keep-alive and redirect following are likewise set globally, not per connection.
                System.setProperty("http.keepAlive", "false");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                
                // Output must be enabled before getOutputStream is called for the body below.
                if ("POST".equals(request.getMethod())) {
                    conn.setDoOutput(true);
                }
                
                conn.setUseCaches(false);
                conn.setRequestMethod(request.getMethod());
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                
                HttpURLConnection.setFollowRedirects(true);
                
                conn.addRequestProperty("User-Agent-YN",
                        UserAgentUtils.getUserAgent());
                
                conn.setRequestProperty("Accept-Encoding", "gzip");
                
                // The request's Content-Type is sent for every method, GET included.
                conn.setRequestProperty("Content-Type", request.getContentType());
                
                if (request.getMethod().equals("POST")) {
                    // Streamed body: the header value comes from getLength before any bytes are
                    // written, so it matches only if openStream yields that many bytes.
                    if (request instanceof ResponseBody) {
                        conn.setRequestProperty("Content-Length",
                                String.valueOf(((ResponseBody) request).getLength()));
                        bos = new BufferedOutputStream(conn.getOutputStream());
                        
                        byte[] buffer = new byte[1024];
                        BufferedInputStream bis2 = null;
                        
                        try {
                            bis2 = new BufferedInputStream(
                                    ((ResponseBody) request).openStream());
                            int len;
                            int sCount = 0;
                            int total = 0;
                            while ((len = bis2.read(buffer)) != -1) {
                                bos.write(buffer, 0, len);
                                sCount += len;
                                total += len;
                                // total resets after each report while sCount keeps the running
                                // sum. With 1024-byte reads, a code 4 report goes out every ten
                                // reads (sCount 10240, 20480 and so on), plus one final report
                                // after the loop.
                                int count = (total / PROGRESS_STEP);
                                if (count == 1) {
                                    publishProgress(new Integer[]{4, sCount, (int) ((ResponseBody) request)
                                            .getLength()});
                                    total = 0;
                                }
                            }
                            
                            publishProgress(new Integer[]{4, sCount, (int) ((ResponseBody) request)
                                    .getLength()});
                            
                            bos.flush();
                        } finally {
                            if (bis2 != null) {
                                try {
                                    bis2.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (request instanceof MultipartRequest) {
                        ((MultipartRequest) request).buildBody();
                        // buildBody has to run first, because getContentLength counts the text
                        // parts it produces, and the length must be in the header before
                        // getOutputStream commits the request.
                        conn.setRequestProperty("Content-Length",
                                String.valueOf(((MultipartRequest) request).getContentLength()));
                        bos = new BufferedOutputStream(conn.getOutputStream());
                        ((MultipartRequest) request).writeTo(bos);
                    } else {
                        byte[] byteData;
                        // A preset body takes priority; otherwise the unmodified path string,
                        // UTF-8 encoded, is posted.
                        if (request.getBody() != null) {
                            byteData = request.getBody();
                        } else {
                            byteData = urlp.getBytes("utf-8");
                        }
                        
                        conn.setRequestProperty("Content-Length",
                                String.valueOf(byteData.length));
                        bos = new BufferedOutputStream(conn.getOutputStream());
                        bos.write(byteData);
                        bos.flush();
                    }
                }
                
                // getResponseCode sends the request if it has not gone yet and waits for the
                // status; only 200 publishes code 2, and any other status publishes code 3.
                int responseCode = conn.getResponseCode();
                int contentLen = conn.getContentLength();
                String contentEncoding = conn.getContentEncoding();
                String contentType = conn.getContentType();
                
                if (responseCode == 200) {
                    if (notifyProgress) {
                        publishProgress(new Integer[]{2});
                    }
                } else {
                    if (notifyProgress) {
                        publishProgress(new Integer[]{3});
                    }
                }
                rsp = RequestDispatcher.create(request);
                rsp.setContentType(contentType);
                rsp.setContentLength(contentLen);
                rsp.setContentEncoding(contentEncoding);
                
                // ResponseMarker responses get a live stream, gzip-decoded here, which is handed
                // to onStreamResponse with contentLen; all other responses are read fully into
                // memory first.
                if (rsp instanceof ResponseMarker) {
                    bis = new BufferedInputStream("gzip".equals(contentEncoding)
                            ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream());
                    RequestDispatcher.onStreamResponse(rsp, responseCode,
                            conn.getContentType(), bis, contentLen);
                } else {
                    bis = new BufferedInputStream(conn.getInputStream());
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    
                    try {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = bis.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        
                        byte[] byteArray = baos.toByteArray();
                        
                        // Decoding order matters: gzip is removed first, then, if X-Server-Sec is
                        // true, the text is Base64-decoded and decrypted by DesCipher with the
                        // stored key.
                        if (!TextUtils.isEmpty(contentEncoding) && "gzip".equals(contentEncoding)) {
                            byteArray = ViewUtils.unGzip(baos.toByteArray());
                        }
                        
                        byte[] datas = byteArray;
                        
                        if ("true".equals(conn.getHeaderField("X-Server-Sec"))) {
                            String desKey = SecurityManager.getStoredDes();
                            datas = DesCipher.decryptBytes(desKey, Base64.decodeBase64(byteArray));
                        }
                        
                        RequestDispatcher.onResponse(rsp, responseCode,
                                conn.getContentType(), datas);
                    } finally {
                        baos.close();
                    }
                }
                
            } catch (SocketException ex) {
                // Each failure becomes a response with a parse state, logged with status 0: 2 for
                // socket errors, 1 for timeouts, 4 for bad URLs, 3 for other I/O and 5 for
                // anything else. The IOException subclasses are caught before IOException because
                // Java rejects a subclass catch placed after its superclass.
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                rsp.setParseState(2);
                RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
                ex.printStackTrace();
            } catch (SocketTimeoutException ex) {
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                rsp.setParseState(1);
                RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
                ex.printStackTrace();
            } catch (ConnectTimeoutException ex) {
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                rsp.setParseState(1);
                RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
                ex.printStackTrace();
            } catch (MalformedURLException ex) {
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                rsp.setParseState(4);
                RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                rsp.setParseState(3);
                RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (rsp == null) {
                    rsp = RequestDispatcher.create(request);
                }
                
                if (rsp != null) {
                    rsp.setParseState(5);
                    RequestDispatcher.logResponse(rsp, 0, ex.getMessage() + "\n" + ex.toString());
                }
            } finally {
                // Streams are closed whether or not the request succeeded; errors on close are
                // only printed.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // With inline delivery off, the listener runs here on the worker thread and rsp is set
            // to null, so onPostExecute does not call the listener a second time.
            if (!deliverInline) {
                if (listener != null) {
                    try {
                        listener.onResult(request, rsp);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    rsp = null;
                }
            } 
        }
        
        return rsp;
    }

    public RequestTask(Context context) {
        this.context = context;
    }
    
    public final void setListener(ResultCallback listener, boolean inline) {
        this.listener = listener;
        this.deliverInline = inline;
    }
    
    public final void setCacheOnly(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
    }
    
    @Override
    protected final void onCancelled() {
        // Cancellation is acted on only when no network is available; in that case cancel(true) is
        // requested and the listener is told.
        if (!ViewUtils.isNetworkAvailable(context)) {
            cancel(true);
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }
    
    private static String appendAuthParams(String url) {
        // Returns url unchanged when no account is stored, and null when an account exists but url
        // is empty; otherwise auth parameters may be appended.
        String mAccount = AccountUtils.getNumAccount();
        
        if (!TextUtils.isEmpty(mAccount)) {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            try {
                // The token is the account, an underscore and the current epoch milliseconds,
                // encrypted with the stored key and then encoded by DigestUtils; any failure is
                // printed and leaves url as it was.
                String token = mAccount + "_" + String.valueOf(System.currentTimeMillis());
                
                byte[] data = DesCipher.encryptBytes(SecurityManager.getStoredDes(), token.getBytes());
                String eToken = DigestUtils.encode(data);
                // Only urls containing one of these three host names get auth parameters: for
                // example, a url with no ? becomes url?token=T&sdid=A, and sdid is skipped when
                // the url already has one.
                if ((url.indexOf("store.host.example") != -1) || (url.indexOf("jobs.host.example") != -1) || (url.indexOf("pay.host.example") != -1)) {
                    
                    String b = "";
                    if (url.indexOf("?") != -1) {
                        b = b + "&token=" + eToken;
                    } else {
                        b = b + "?token=" + eToken;
                    }
                    
                    url += b;
                    
                    if ((url.indexOf("?sdid=") == -1) && (url.indexOf("&sdid=") == -1)) {
                        url = url + "&sdid=" + mAccount;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        return url;
    }
}
