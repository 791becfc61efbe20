/*
 * Receives either the finished response or an error from HttpAsyncTask.
 */
package com.quararex.youni.http;

public interface HttpCallback<ReqMsg, RespMsg>
{
   void onResponse(HttpRequest<ReqMsg> request, HttpResponse<RespMsg> response);
   void onError(Exception e, String message);
}
