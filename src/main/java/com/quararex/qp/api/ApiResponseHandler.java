/*
 * Turns HttpGateway callbacks for one request into ApiListener calls. A 2xx result is checked
 * against the JSON result code and reaches onSuccess only for accepted codes. Business codes, HTTP
 * failures and exceptions from success handling each store an ApiError on the client and call
 * onFailure. onComplete then marks the shared ApiCallState finished and calls onFinish.
 */
package com.quararex.qp.api;

import android.text.TextUtils;

import com.quararex.qp.QpLogger;
import com.quararex.qp.api.http.HttpCallback;
import com.quararex.qp.api.http.HttpResult;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.qp.api.spread.params.ResultCode;

public class ApiResponseHandler<T extends ApiClient> implements HttpCallback {

    public ApiClient client;
    protected final ApiListener listener;
    protected final ApiCallState state;

    public ApiResponseHandler(ApiListener listener, ApiCallState apiCallState, T apiClient) {
        this.listener = listener;
        this.state = apiCallState;
        this.client = apiClient;
    }

    @Override
    public final void onSuccess(HttpResult result) throws Exception {
        // The cast expects a JsonResult; any other HttpResult throws ClassCastException, which the
        // gateway routes to onError.
        handleBizResponse((JsonResult) result);
    }

    public void handleBizResponse(JsonResult jsonResult) throws Exception {
        String code = jsonResult.getJson().optString(ResultCode.OK.getKey());
        // Both the OK and BILL_REPEAT values count as success; a missing or empty code field
        // counts as failure.
        if (TextUtils.isEmpty(code) || !(code.equals(ResultCode.OK.getValue()) || code.equals(ResultCode.BILL_REPEAT.getValue()))) {
            handleBizFailure(jsonResult);
        } else {
            try {
                this.listener.onSuccess();
            } catch (Exception e) {
                throw e;
            }
        }
    }

    @Override
    public final void onFailure(HttpResult result) {
        // A status whose string form ApiErrorCode.fromCode recognises uses that entry; otherwise
        // fromHttpStatus picks the message.
        ApiErrorCode errorCode = ApiErrorCode.fromCode(String.valueOf(result.getStatusCode()));
        if (errorCode != null) {
            this.client.mApiRespErrorCode = ApiError.fromErrorCode(errorCode);
        } else {
            this.client.mApiRespErrorCode = ApiError.fromHttpStatus(result.getStatusCode());
        }
        this.state.response = result;
        this.listener.onFailure();
    }

    @Override
    public final void onError() {
        this.client.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.CALLER_ERROR);
        this.listener.onFailure();
    }

    @Override
    public final void onComplete() {
        this.state.finished = true;
        this.listener.onFinish();
    }

    public final void handleBizFailure(HttpResult result) {
        JsonResult jsonResult = (JsonResult) result;
        String message = jsonResult.getJson().optString("message");
        String code = jsonResult.getJson().optString(ResultCode.OK.getKey());
        // Business failures keep the server's own code and message, stored in BIZ scope.
        this.client.mApiRespErrorCode = ApiError.ofBiz(code, message);
        String writeLog = "ApiGateway:onBizFailure:" + jsonResult.toString();

        QpLogger.writeLog(writeLog);
        this.listener.onFailure();
    }
}
