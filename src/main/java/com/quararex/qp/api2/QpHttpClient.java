/*
 * Wraps QpRequest with common parameters and retry handling. requestSync copies the caller's
 * bundles, adds the user agent, a user_seq value and the cached tokenId, then blocks on one
 * QpRequest. requestAsync does the same but registers this client as the QpRequest callback.
 * doResponse then checks the status and either hands the reply to the caller's callback, resends
 * it, or gets a new token through TokenManager and sends again. The fields hold the state of the
 * latest call, so a new call overwrites the path, bundles and callback of the previous one.
 */
package com.quararex.qp.api2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.qp.QpSdk;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.youni.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装一个HTTP JSON协议的客户端库，主要工作是增加公共的HTTP参数，然后转换返回的数据格式后回调
 */
public final class QpHttpClient implements QpRequest.JsonResponseCallback {
	@SuppressWarnings("unused")
	private final String TAG = "QpHttpApi"; //$NON-NLS-1$

	/**
	 * Counts sends within one async call, including the first, and is compared with
	 * ApiEndpoints.retryCount in doResponse.
	 */
	private int retryCount = 0; // 请求的重试次数

	private String apiPath = null;
	private Context context;
	private Bundle headers = null;
	private Bundle params = null;
	private QpRequest.ResponseCallback callback = null;
	private QpRequest request = null;

	public QpHttpClient(Context context) {
		this.context = context;
	}

	public final JSONObject requestSync(String action, Bundle postParams,
			Bundle getParams) {
		apiPath = action;
		// The bundles are copied so the common parameters added below do not change the caller's
		// bundles.
		headers = new Bundle();
		if (postParams != null) {
			headers.putAll(postParams);
		}
		params = new Bundle();
		if (getParams != null) {
			params.putAll(getParams);
		}
		addCommonParams();

		request = new QpRequest();
		return request.requestSync(apiPath, params, headers);
	}

	public final void requestAsync(String action, Bundle postParams,
			Bundle getParams, QpRequest.JsonResponseCallback callback) {
		apiPath = action;
		headers = new Bundle();
		if (postParams != null) {
			headers.putAll(postParams);
		}

		params = new Bundle();
		if (getParams != null) {
			params.putAll(getParams);
		}
		this.callback = callback;
		// It is reset here because the same client can be reused, and the first sendAsync raises
		// it to 1.
		retryCount = 0;
		// When DeviceInfo.getToken() returns false, a token is requested first, and the send
		// happens only after TokenManager reports success.
		if (DeviceInfo.getToken()) {
			sendAsync();
		} else {
			reauthenticateThenRetry();
		}
	}

	private void sendAsync() {
		// This runs on every send, so a resend after reauthentication reads the cached token
		// again, and putString replaces the earlier values of the same keys.
		addCommonParams();
		// 异步请求回调
		retryCount++;
		request = new QpRequest();
		request.requestAsync(apiPath, params, headers, this);
	}

	private void addCommonParams() {
		// common params
		headers.putString("User-Agent-QP", QpSdk.getInstance().getCache().getUserAgent());
		
		// A number from RandomUtils.randomNumber(6) followed by DeviceInfo.getTimeDistance(),
		// joined as text.
		headers.putString("user_seq", String.valueOf(RandomUtils.randomNumber(6)) + DeviceInfo.getTimeDistance());
		params.putString("tokenId", QpSdk.getInstance().getCache().getToken());
	}

	/**
	 * 取消当前请求
	 */
	public final void cancel() {
		if (request != null) {
			request.cancel();
		}
	}

	private void reauthenticateThenRetry() {
		TokenManager.getInstance().requestToken(
				new TokenManager.TokenCallback() {
					@Override
					public void onResult(int resultCode, String message) {
						// On success the request is sent again with the same path and bundles. On
						// failure the caller gets a JSON object with the TokenManager result code
						// as status and its message as msg.
						if (resultCode == ResultCodes.codeHttpOk) {
							sendAsync();// retry
						} else {
							if (resultCode == ResultCodes.codeCardInvalid
									|| resultCode == ResultCodes.codeSmsFailed) {
								QpPrefs.clearLoginState();
							}
							try {
								JSONObject retJson = new JSONObject();
								retJson.put("status", resultCode);
								retJson.put("msg", message);
								if(callback != null){
									callback.doResponse(retJson);
								}
							} catch (JSONException je) {
								je.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	public final void doResponse(JSONObject result) {
		if (ApiEndpoints.testMode) {
			result.toString();
			DebugLog.log();
		}

		// A reply without a status counts as status 0, which matches none of the codes below and
		// goes straight to the caller.
		int status = 0;
		try {
			status = result.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Timeouts are delivered at once, with no retry.
		if (status == ResultCodes.codeTimeout) {
			((QpRequest.JsonResponseCallback) this.callback).doResponse(result);
			return;
		}

		// Not retriable
		boolean notRetriable = (status == ResultCodes.codeCardInvalid
				|| status == ResultCodes.codeSmsFailed
				|| status == ResultCodes.codeAccountFrozen || status == ResultCodes.codeBankUnavailable);
		if (notRetriable) {
			QpPrefs.clearLoginState();
			((QpRequest.JsonResponseCallback) this.callback).doResponse(result);
			return;
		}

		// The resend passes the caller's callback, not this client, so its reply reaches the
		// caller without passing through doResponse again. After the first send retryCount is 1,
		// so a resend happens only if ApiEndpoints.retryCount is greater than 1.
		if (status == ResultCodes.codeInvalidParam
				&& retryCount < ApiEndpoints.retryCount) {
			retryCount++;// 记录已经重试了一次
			if (request == null) {
				request = new QpRequest();
			}
			request.requestAsync(apiPath, params, headers, this.callback);
			return;
		}

		boolean retriable = (status == ResultCodes.codeNameMismatch || status == ResultCodes.codeLimitExceeded);
		// A new token is requested only when the stored qp_ticket, after DeviceInfo.encryptData,
		// is at least 24 characters long. Otherwise the login state is cleared and the reply is
		// delivered as it is.
		if (retriable && retryCount < ApiEndpoints.retryCount) {
			context.getApplicationContext();
			String encResp = QpPrefs.getString("qp_ticket", "");
			encResp = DeviceInfo.encryptData(encResp);
			if (TextUtils.isEmpty(encResp) || encResp.length() < 24) {
				QpPrefs.clearLoginState();
			} else {
				reauthenticateThenRetry();
				return;// retry
			}
		}

		((QpRequest.JsonResponseCallback) this.callback).doResponse(result);
	}
}
