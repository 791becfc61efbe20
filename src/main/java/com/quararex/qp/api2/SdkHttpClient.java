/*
 * HttpClientBase subclass whose addition is a response handler that reads each HTTP response into
 * a String body. Construction can throw the key-store, certificate and I/O exceptions its
 * constructor declares, which BaseHttpRequest catches when it builds a client.
 */
package com.quararex.qp.api2;

import com.quararex.youni.utils.DebugLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class SdkHttpClient extends HttpClientBase
{
  private static SdkHttpClient instance = null;
  /**
   * One handler per client instance, returned by getResponseHandler for every request it makes.
   */
  private ResponseHandler<String> responseHandler = new ResponseBodyHandler();

  public SdkHttpClient()
    throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException
  {
      super();
  }

    @Override
    public final ResponseHandler<String> getResponseHandler()
  {
    return this.responseHandler;
  }

    private final class ResponseBodyHandler implements ResponseHandler<String> {
        @Override
        public final String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            String body = null;
            StatusLine statusLine = response.getStatusLine();
            // A missing status line skips the status check and goes straight to reading the body.
            if (statusLine != null) {
                int status = statusLine.getStatusCode();
                // these statuses are answered with an empty JSON object instead of the body
                if ((status == 401) || (status == 801)) {
                    return new JSONObject().toString();
                }
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The bytes are decoded with the platform default charset; a response with no
                // entity yields null.
                body = new String(EntityUtils.toByteArray(entity));
                String message = "response message: " + body;
                DebugLog.verbose();
            }
            return body;
        }
    }
}
