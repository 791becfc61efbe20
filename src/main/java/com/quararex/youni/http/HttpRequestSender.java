/*
 * Sends one BaseRequest over HttpURLConnection and turns the reply into a BaseResponse built by
 * RequestDispatcher. The constructor fills in a missing URL from the dispatcher's class-to-URL
 * map, and execute then builds the final URL (query for GET, token for a logged-in user), sets
 * proxy and headers, writes any POST body, and reads the reply as a stream or as decoded bytes.
 * Network failures do not escape; they become a response with a parse state set. If setListener
 * was called before execute, the result goes to the listener and execute returns null; otherwise
 * the caller gets the response directly.
 */
package com.quararex.youni.http;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.UserAgentUtils;
import com.quararex.youni.utils.ViewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 功能 : 用来请求HttpRequest的接口
 */
public class HttpRequestSender {

	/**
	 * 日志TAG
	 */
	private static final String TAG = HttpRequestSender.class.getSimpleName();
	
	/**
	 * 默认建立连接超时时间
	 */
	private static int CONNECT_TIMEOUT_MS = 60000;
	/**
	 * 默认读超时时间
	 */
	private static int READ_TIMEOUT_MS = 20000;
	
    /**
     * When true, execute skips the network and returns whatever RequestDispatcher.send gives for
     * the request, without calling the listener.
     */
    private boolean cacheOnly = false;
    
    private BaseRequest request;
    private ResultCallback listener;
    private Context context;
    
    public HttpRequestSender(Context context, BaseRequest req) {
        this.context = context;
        this.request = req;
        // A URL already set on the request wins; only an empty one is looked up by the request's
        // concrete class.
        if (TextUtils.isEmpty(req.getUrl())) {
            String url = RequestDispatcher.getUrlByRequest().get(req.getClass());
            // An unmapped class is only logged, and the request still gets a null URL, so execute
            // fails later when it builds the URL.
            if (url == null) {
                DebugLog.e();
            }
            req.setUrl(url);
        }
    }
    public final void setListener(ResultCallback listener) {
        this.listener = listener;
    }
    
    
	/**
	 * 请求服务器
	 */
	public final BaseResponse execute() {
	    BaseResponse res = null;
	    // The cache-only path returns before any of the connection, error-mapping or listener code
	    // below runs.
	    if (cacheOnly) {
            res = RequestDispatcher.send(request);
        }else{
            BufferedOutputStream outByteStream = null;
    		HttpURLConnection httpUrlConnection = null;
    		BufferedInputStream in = null;
    		try {
    			String postUrl = request.getUrl();
    			String query = request.getPath();
    			URL url;
    			// The query is put into the URL only for GET; for POST with no body of its own it
    			// is sent as the body further down.
    			if (!TextUtils.isEmpty(query)
    					&& request.getMethod().equals("GET")) {
    				/**
    				 * GET 请求把 query 拼接到 url 后面
    				 */
    				String tempUrl;
    				if (postUrl.contains("?")) {
    					tempUrl = postUrl + "&" + query;
    				} else {
    					tempUrl = postUrl + "?" + query;
    				}
    				url = new URL(HttpUtils.serverUrl(appendToken(tempUrl)));
    			} else {
    				url = new URL(HttpUtils.serverUrl(appendToken(postUrl)));
    			}
    	        boolean needProxy = false;
    			WifiManager wifiManager = (WifiManager) context
    					.getSystemService(Context.WIFI_SERVICE);

    			// A proxy is used only when Wi-Fi is off and the system reports a non-empty
    			// default proxy host.
    			String host = Proxy.getDefaultHost();
    			if (!wifiManager.isWifiEnabled() && (null != host)
    					&& (!"".equals(host)))
    				needProxy = true;
    			else
    				needProxy = false;

    			if (needProxy) {
    				// These are process-wide JVM properties, so each call sets or clears the proxy
    				// for every later connection in the app, not just this one.
    				System.getProperties().setProperty("http.proxyHost",
    						Proxy.getDefaultHost());
    				System.getProperties().setProperty("http.proxyPort",
    						String.valueOf(Proxy.getDefaultPort()));
    			} else {
    				System.getProperties().remove("http.proxyHost");
    				System.getProperties().remove("http.proxyPort");
    			}
    			System.setProperty("http.keepAlive", "false");
    			httpUrlConnection = (HttpURLConnection) url.openConnection();
    			httpUrlConnection.setDoInput(true);
    			// Output is enabled only for POST; other methods send no body.
    			if ("POST".equals(request.getMethod())) {
    				httpUrlConnection.setDoOutput(true);
    			}
    			
    			httpUrlConnection.setUseCaches(false);
    			httpUrlConnection.setRequestMethod(request.getMethod());
    			httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    			httpUrlConnection.setReadTimeout(READ_TIMEOUT_MS);
    			HttpURLConnection.setFollowRedirects(true);
    			
    			httpUrlConnection.addRequestProperty("User-Agent-YN",
    					UserAgentUtils.getUserAgent());
    			// Asking for gzip is paired with the gunzip step on the reply when the server
    			// answers with Content-Encoding gzip.
    			httpUrlConnection.setRequestProperty("Accept-Encoding",
    					"gzip");
    			httpUrlConnection.setRequestProperty("Content-Type",
    					request.getContentType());
    			
    			if (request.getMethod().equals("POST")) {
                    // Each branch sets Content-Length before calling getOutputStream, because that
                    // call opens the connection and headers cannot be changed afterwards.
                    if (request instanceof ResponseBody) { // upload body from stream
                        httpUrlConnection.setRequestProperty("Content-Length",
                                String.valueOf(((ResponseBody) request).getLength()));
                                outByteStream = new BufferedOutputStream(
                                        httpUrlConnection.getOutputStream());
                                // The stream is copied in 1024-byte chunks until read returns -1,
                                // so no whole-body copy is held in memory.
                                byte[] buffer = new byte[1024];
                                                    
                                in = new BufferedInputStream(((ResponseBody) request).openStream());
                               try {
                                int len = 0;
                                while (true) {
                                    len = in.read(buffer);
                                    if (len != -1) {
                                    outByteStream.write(buffer, 0, len);
                                    } else {
                                        break;
                                    }
                                }
                                outByteStream.flush();
                               } catch (IOException e) {
                                   throw e;
                            } finally {
                                     
                                    // The source stream is closed here, and the variable is reused
                                    // for the reply stream below, so the final block closes only
                                    // the reply stream.
                                    try {
                                        in.close();
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                }
                    } else {
                        byte[] body = null;
                        if (request instanceof MultipartRequest) {
                            ((MultipartRequest) request).buildBody();
                            httpUrlConnection.setRequestProperty("Content-Length",
                                    String.valueOf(((MultipartRequest) request).getContentLength()));
                            outByteStream = new BufferedOutputStream(
                                    httpUrlConnection.getOutputStream());
                            ((MultipartRequest) request).writeTo(outByteStream);
                        } else {
                            if (request.getBody() != null) {
                                body = request.getBody();
                            } else {
                                // With no explicit body, the query string is sent as UTF-8 bytes,
                                // and Content-Length counts those bytes, not its characters.
                                body = query.getBytes("utf-8");
                            }
                            httpUrlConnection.setRequestProperty("Content-Length",
                                    String.valueOf(body.length));
                            outByteStream = new BufferedOutputStream(
                                    httpUrlConnection.getOutputStream());
                            outByteStream.write(body);
                            outByteStream.flush();
                        }
                    }
                }
    			
        		int responseCode;
    			int contentLength;
                String contentEncoding;
                String contentType;
                // getResponseCode sends the request if needed and waits for the status; the header
                // values read next come from the same reply.
                responseCode = httpUrlConnection.getResponseCode();
                contentLength = httpUrlConnection.getContentLength();
                contentEncoding = httpUrlConnection.getContentEncoding();
                contentType = httpUrlConnection.getContentType();
                // The response object is made only now, so an error before this point leaves res
                // null and the catch blocks must create it.
                res = RequestDispatcher.create(request);
                res.setContentType(contentType);
                res.setContentLength(contentLength);
                res.setContentEncoding(contentEncoding);
                // Stream responses get the open input stream; the final block closes it once
                // onStreamResponse returns, so the stream must be consumed during that call.
                if (res instanceof ResponseMarker) {
                    in = new BufferedInputStream(httpUrlConnection.getInputStream());
                    RequestDispatcher.onStreamResponse(res, responseCode, httpUrlConnection.getContentType(), in,
                    		contentLength);
          
                } else {
                    in = new BufferedInputStream(httpUrlConnection.getInputStream());
                    
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte responseBuffer[] = new byte[1024];
                    try {
                        int length;
                        while ((length = in.read(responseBuffer)) != -1) {
                            outStream.write(responseBuffer, 0, length);
                        }
                        byte[] body = outStream.toByteArray();
                        // The reply is fully buffered first, then gunzipped only when
                        // Content-Encoding is exactly "gzip".
                        if (!TextUtils.isEmpty(contentEncoding)
                                && "gzip".equals(contentEncoding)) {
                            body = ViewUtils.gunzip(outStream
                                            .toByteArray());
                        }
                        String isSec = httpUrlConnection.getHeaderField("X-Server-Sec");
                        // When the server marks the reply with X-Server-Sec "true", the possibly
                        // gunzipped body is Base64-decoded and then DES-decrypted with the stored
                        // key before it is parsed.
                        if("true".equals(isSec)){
                            body = com.quararex.youni.crypto.DesCipher
                                    .decryptBytes(
                                            com.quararex.youni.security.SecurityManager
                                                    .getStoredDes(),
                                            Base64.decodeBase64(body));
                        }
                        RequestDispatcher.onResponse(res, responseCode, httpUrlConnection.getContentType(), body);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        outStream.close();
                    }
                }
               
    		} catch (SocketTimeoutException e) {
    			// res may already exist if the failure happened while reading the body, in which
    			// case that same object, with headers already set, is marked.
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(1);
    			e.printStackTrace();
    		} catch (ConnectTimeoutException e) {
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(1);
    			e.printStackTrace();
    		} catch (SocketException e) {
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(2);
    			e.printStackTrace();
    		} catch (MalformedURLException e) {
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(4);
    			e.printStackTrace();
    		} catch (IOException e) {
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(3);
    			e.printStackTrace();
    		} catch (Exception e) {
    			if (res == null) {
    				res = RequestDispatcher.create(request);
    			}
    			res.setParseState(5);
    			e.printStackTrace();
    		} finally {
    			// Cleanup runs on success and on failure: the last input stream, the output
    			// stream, then the connection, each guarded so one failed close does not skip the
    			// rest.
    			if (in != null) {
    				try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
    			}
    			if (outByteStream != null) {
    				try {
    					outByteStream.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    			if (httpUrlConnection != null) {
    				httpUrlConnection.disconnect();
    			}
    		}
    		// With a listener, the response is handed over and execute returns null; an exception
    		// thrown by the listener is printed, not propagated.
    		if (listener != null) {
    		    try {
                    listener.onResult(request, res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
    		    res = null;
            }
        }
		return res;
	}


	/**
	 * 在URL后面添加token字端
	 */
	private static String appendToken(String url) {
		// Builds the token from the account number and the current time, encrypts it with DES
		// using the stored key, then encodes it with DigestUtils.encode, so each call yields a
		// different token.
		String token = null;
		/**
		 * 先查看本地是否已经登录，如果没有登录，直接返回原url。
		 */
		String num = AccountUtils.getNumAccount();
		// With no logged-in account the URL is returned unchanged, even if it is empty.
		if (TextUtils.isEmpty(num)) {
			return url;
		}
		// A logged-in user with an empty URL gets null back.
		if (TextUtils.isEmpty(url)) {
			return null;
		} else {
			try {
				token = num + "_" + String.valueOf(System.currentTimeMillis());
				byte[] serTokenDes = com.quararex.youni.crypto.DesCipher.encryptBytes(
						com.quararex.youni.security.SecurityManager.getStoredDes(),
						token.getBytes());
				token = com.quararex.youni.utils.DigestUtils.encode(serTokenDes);

				if (url.indexOf("api.server.example") != -1) {// 只有指定服务器才添加token
					if (url.indexOf("?") != -1) {
						url += "&token=" + token;
					} else {
						url += "?token=" + token;
					}

					// sdid is always joined with "&" because the token step has already made sure
					// the URL has a "?"; an sdid already in the URL is kept and not duplicated.
					if ((-1 == url.indexOf("?sdid=") && (-1 == url
							.indexOf("&sdid=")))) {
						url += "&sdid=" + num;
					}
				}

			} catch (Exception e) {
				// If encryption or encoding throws, the error is printed and the URL is returned
				// without a token.
				e.printStackTrace();
			}
		}
		return url;
	}
}
