/*
 * Runs each HttpRequest on a BackgroundTask and passes the outcome to its HttpCallback. doRequest
 * sends the request through HttpClient2 with no headers, builds the typed result from the response
 * status and lets it parse the body. Parse failures and network exceptions are replaced by results
 * whose status is the PARSE_ERROR or NETWORK_ERROR code. onPostExecute calls onSuccess for 2xx
 * results and onError if that throws, or onFailure otherwise, and then calls onComplete.
 */
package com.quararex.qp.api.http;

import com.quararex.qp.QpLogger;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.task.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class HttpGateway {
  private final HttpClient2 client = new HttpClient2();
  
  public final <T extends HttpResult> void send(HttpRequest<T> request, HttpCallback<T> callback)
  {
    // doRequest uses only the first request in this array.
    new RequestTask(callback).execute(new HttpRequest[] { request });
  }



  private final class RequestTask extends BackgroundTask
  {
    private final HttpCallback callback;

    public RequestTask(HttpCallback callback)
    {
      this.callback = callback;
    }

    private HttpResult doRequest(HttpRequest[] requests)
    {
      HttpRequest request = requests[0];
      InputStream stream = null;
      try
      {
        HttpResult result;
        try
        {
          HttpClient2.Response response;
          if ("POST".equals(request.method)) {
            String str = "req info [url=" + request.getUrl() + " ,headers=" + new HashMap().toString() + " ]";
            DebugLog.debug();
            response = HttpGateway.this.client.post(request.getUrl(), new HashMap(), request.getBody());
          } else if ("GET".equals(request.method)) {
            response = HttpGateway.this.client.get(request.getUrl(), new HashMap());
          } else if ("PUT".equals(request.method)) {
            response = HttpGateway.this.client.put(request.getUrl(), new HashMap<String, String>(), request.getBody());
          } else {
            throw new RuntimeException("Unsupported Http Method!");
          }
          stream = response.getContent();
          // createErrorResult is the only factory, so it also builds the normal result, seeded
          // with the real status code.
          result = request.createErrorResult(response.getStatusCode());

          String str2 = "resp info [response code = " + result.getStatusCode() + "]\n";
          DebugLog.debug();
          try {
            // parseBody runs for every status; JsonResult reads the stream only when the status is
            // 2xx.
            result.parseBody(stream);
          } catch (Exception parseException) {
            DebugLog.debug();
            // The replacement result is never parsed, so a JsonResult here holds no JSON; its
            // status is the numeric PARSE_ERROR code.
            result = request.createErrorResult(Integer.parseInt(ApiErrorCode.PARSE_ERROR.getCode()));
          }
        }
        catch (Exception networkException)
        {
          // any failure while sending or handling the request is reported as a network error
          QpLogger.writeLog("Apigateway:" + request.getUrl() + ":" + ApiErrorCode.NETWORK_ERROR.getCode() + ":" + ApiErrorCode.NETWORK_ERROR.getMessage() + "\n");
          result = request.createErrorResult(Integer.parseInt(ApiErrorCode.NETWORK_ERROR.getCode()));
        }
        return result;
      }
      finally
      {
        // Closing in finally releases the stream on success and on both error paths; a failure to
        // close is ignored.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException e) {
          }
        }
      }
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
      return doRequest((HttpRequest[]) params);
    }

    @Override
    protected final void onPostExecute(Object value)
    {
      HttpResult result = (HttpResult)value;
      HttpGateway gateway = HttpGateway.this;
      HttpCallback target = callback;
      String tag = "ApiGateway:dispatch";
      if (result.isSuccess())
      {
        try {
          // An exception from success handling, such as a failed cast or a business-logic error,
          // is logged and becomes onError.
          target.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            e.getClass().getName();
            String str3 = tag + ":Error:\n" + e.getStackTrace();
            DebugLog.e();
            String writeLog2 = tag + ":Error:\n" + e.getStackTrace() + "\n";
            QpLogger.writeLog(writeLog2);
            target.onError();
        }
      }
      else
      {
        String str2 = "ApiGateway:response:\n" + result.getStatusCode();
        DebugLog.e();
        target.onFailure(result);
      }
      // Runs after both branches, so callbacks can use it for cleanup such as setting
      // ApiResponseHandler's finished flag.
      target.onComplete();
    }
  }
}
