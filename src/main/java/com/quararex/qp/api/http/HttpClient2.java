/*
 * Sends GET, POST and PUT requests through one lazily built Apache client and returns the status
 * code with the unread body stream. Each public method builds a URI from the string
 * HttpUtils.serverUrl returns for the given URL, attaches any entity, and hands the request to
 * execute. execute can redirect the request to another server, copies the headers, creates the
 * client on first use and wraps the reply in Response. A bad URI surfaces as URISyntaxException,
 * while I/O failures surface unchecked.
 */
package com.quararex.qp.api.http;

import com.quararex.youni.http.HttpUtils;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Lazily builds a single shared client whose connection manager is thread-safe.
 */
public final class HttpClient2 {
    /**
     * Null until the first execute call; after that every request from this instance reuses it.
     */
    private DefaultHttpClient httpClient;

    /**
     * GET 方法
     * @throws IOException
     * @throws URISyntaxException
     */
    public final Response get(String url, Map<String, String> headers)
            throws IOException, URISyntaxException {
        // new URI throws URISyntaxException here, before any headers are set or any connection is
        // made.
        HttpGet httpGet = new HttpGet(new URI(HttpUtils.serverUrl(url)));
        return execute(headers, httpGet);
    }

    /**
     * POST 方法
     * @throws IOException
     * @throws URISyntaxException
     */
    public final Response post(String url, Map<String, String> headers, HttpEntity entity)
            throws IOException, URISyntaxException {
        HttpPost httpPost = new HttpPost(new URI(HttpUtils.serverUrl(url)));
        // The entity may be null, as HttpRequest.getBody returns by default; the POST then goes
        // out with no body.
        httpPost.setEntity(entity);
        return execute(headers, httpPost);
    }

    public final Response put(String url, Map<String, String> headers, HttpEntity entity)
            throws IOException, URISyntaxException {
        HttpPut httpPut = new HttpPut(new URI(HttpUtils.serverUrl(url)));
        httpPut.setEntity(entity);
        return execute(headers, httpPut);
    }


    /**
     * 设置请求头并执行请求
     */
    private Response execute(Map<String, String> headers, HttpRequestBase request) {
        try {
            // The system property "youni.server", when set, takes the place of the scheme, host
            // and port (a stand-in on this machine); path and query stay.
            String server = System.getProperty("youni.server");
            if (server != null) {
                // The regex matches only the scheme and authority, up to the first '/', '?' or
                // '#', so the value must carry its own scheme; a URL with neither scheme is left
                // unchanged.
                request.setURI(URI.create(request.getURI().toString().replaceFirst("^https?://[^/?#]+", server)));
            }
            // headers must not be null; setHeader replaces any earlier value with the same name
            // rather than adding a second one.
            Iterator iterator = headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                request.setHeader((String) entry.getKey(), (String) entry.getValue());
            }

            // Built on first use and reused; HTTP/1.1, UTF-8 content charset, 30000 ms connect and
            // read timeouts, standard ports 80 and 443.
            if (this.httpClient == null) {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
                this.httpClient = new DefaultHttpClient(connectionManager, httpParams);
            }
            // Response reads the status and opens the body stream immediately; the caller must
            // close that stream.
            Response response = new Response(this.httpClient.execute(request));
            return response;
        }
        catch (IOException ioException) {
            // An IOException from the network or from the Response constructor leaves here as an
            // unchecked RuntimeException; HttpGateway's catch of Exception turns it into a
            // NETWORK_ERROR result.
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Holds exactly the two values read at construction; the stream is not buffered, so it can be
     * read only once.
     */
    public static final class Response {
        private int statusCode;
        private InputStream content;

        public Response(HttpResponse httpResponse)
                throws IOException {
            // The status is read first, so it is already taken when the entity lookup on the next
            // line fails for a body-less reply.
            this.statusCode = httpResponse.getStatusLine().getStatusCode();
            // A response without an entity throws here.
            this.content = httpResponse.getEntity().getContent();
        }

        public final int getStatusCode()
        {
            return this.statusCode;
        }

        public final InputStream getContent()
        {
            return this.content;
        }
    }
}
