/*
 * Sends two asynchronous requests, a bill query and a bill payment, through QpHttpClient with
 * Bundle parameters. Each response is parsed with Gson into a response object stored on the shared
 * Pay instance, and the ApiListener is then told the outcome. Before any onFailure call, the
 * matching error is written to pay.mApiRespErrorCode so the listener can read it. Both response
 * handlers drop the response when the context is a finishing Activity. rewrapErrorInfo turns a
 * failed payment status into an ApiError, trying its checks in a fixed order.
 */
package com.quararex.qp.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.modules.wallet.CryptoHelper;
import com.quararex.youni.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要实现与sdp平台的网络连接
 * 
 * */
public class PayGateway {
	/**
	 * Shared result holder: payQueryResp, payResp and mApiRespErrorCode are written here, so
	 * callers read them from Pay once their listener fires.
	 */
	private final Pay pay;
	/**
	 * Used both to build each QpHttpClient and to check whether an owning Activity is finishing.
	 */
	private Context mContext;

	public PayGateway(Pay pay, Context mContext) {
		this.pay = pay;
		this.mContext = mContext;
	}

	/**
	 * 查询订单结算信息
	 * 
	 */
	public void queryBill(QueryParams queryParams, final ApiListener callback) {
		Bundle bundle = new Bundle();

		// The query fields are copied under server key names, so sessionId goes out as
		// billSessionId and tokenId as billTokenId.
		bundle.putString("masOrderId", queryParams.masOrderId);
		bundle.putString("billSessionId", queryParams.sessionId);
		bundle.putString("billTokenId", queryParams.tokenId);
		bundle.putString("memo", queryParams.memo);
		bundle.putString("productDesc", queryParams.productDesc);

		new QpHttpClient(mContext).requestAsync(ApiEndpoints.youniMasBillPath,
				null, bundle, new QpRequest.JsonResponseCallback() {

					@Override
					public void doResponse(JSONObject response) {

						// The log string is built but never passed to DebugLog.trace().
						String logMessage = "SdpGateway:queryBill:consume json response [response body "
								+ response.toString();
						DebugLog.trace();

						// When the Activity is finishing the response is dropped and the callback
						// is never invoked, not even onFailure.
						if (mContext instanceof Activity
								&& ((Activity) mContext).isFinishing()) {
							return;
						}
						
						// The response is stored on pay before the null callback check, so it is
						// kept even when no listener was given.
						PayQueryResp payQueryResp = new Gson().fromJson(response.toString(), PayQueryResp.class);
						pay.payQueryResp = payQueryResp;

						if (callback != null) {

							// Status "2" is treated as a network error.
							if ("2".equals(payQueryResp.status)) {
								pay.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
								callback.onFailure();
							} else if(payQueryResp.result != null && !TextUtils.isEmpty(payQueryResp.result.amount)){
								callback.onSuccess();
							} else {
								// An empty parsed message becomes a null message on the error.
								CharSequence charSequence = ErrorMessageParser
										.parseError(response);
								pay.mApiRespErrorCode = ApiError.ofNonBiz(payQueryResp.status,
										TextUtils.isEmpty(charSequence) ? null
												: charSequence.toString());
								callback.onFailure();
							}

						}
					}

				});

	}

	/**
	 * 支付订单
	 *
	 */
	public void payBill(PayOrderParams payOrderParams,
			final ApiListener bizCallback) {
		Bundle bundle = new Bundle();
		// The password is added only when present; otherwise the request is sent without it.
		if (!TextUtils.isEmpty(payOrderParams.payPwd)) {
			// The helper returns the bundle that is used from here on, so the plain fields below
			// are added after the encrypted password.
			bundle = new CryptoHelper(QpSdk.getContext()).buildEncryptedBundle(
					bundle, "password", payOrderParams.payPwd);
		}

		bundle.putString("merchantId", payOrderParams.merchantId);
		bundle.putString("masOrderId", payOrderParams.masOrderId);
		bundle.putString("billNo", payOrderParams.billNo);
		bundle.putString("amount", payOrderParams.amount);

		// onStart runs before the request, and onFinish after the response, except when an early
		// return skips it.
		bizCallback.onStart();

		// bizCallback is used without a null check, so payBill needs a non-null listener.
		new QpHttpClient(mContext).requestAsync(ApiEndpoints.youniMasPayPath,
				null, bundle, new QpRequest.JsonResponseCallback() {

					@Override
					public void doResponse(JSONObject response) {

						String logMessage = "SdpGateway:payBill:consume json response [response body "
								+ response.toString();
						DebugLog.trace();

						if (mContext instanceof Activity
								&& ((Activity) mContext).isFinishing()) {
							return;
						}

						PayResp payResp = new Gson().fromJson(response.toString(), PayResp.class);

						// Stored before the status is checked, so pay.payResp holds the parsed
						// body on both success and failure.
						pay.payResp = payResp;

						if (ResultCode.SDP_OK.getValue()
								.equals(payResp.status)) {
							try {
								// An exception thrown from onSuccess is caught and recorded as a
								// caller error, and onFinish still runs.
								bizCallback.onSuccess();
							} catch (Exception e) {
								pay.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.CALLER_ERROR);
							}
						} else {
							// The error is mapped before onFailure so the listener sees the final
							// pay.mApiRespErrorCode.
							rewrapErrorInfo(response, payResp.status);
							bizCallback.onFailure();
						}

						bizCallback.onFinish();
					}

					
				});

	}

	/**
	 * 把服务端返回的错误码转换为错误信息
	 */
	private void rewrapErrorInfo(JSONObject paramErrorInfo, String status) {
		// Stays null if the lock time cannot be read, which makes the "10021" branch fall back to
		// the server message.
		String lockedMessage = null;
		// Statuses "1", "2", "3", or a message containing "网络" are all mapped to a network error.
		if ((status.equalsIgnoreCase("1"))
				|| (status.equalsIgnoreCase("2"))
				|| (status.equalsIgnoreCase("3"))
				|| (paramErrorInfo.optString("msg").contains("网络"))) {
			pay.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
			return;
		}
		// These three codes get a fixed frozen-account message instead of the server text.
		if ((status.equals("01019")) || (status.equals("01020"))
				|| (status.equals("01040"))) {
			pay.mApiRespErrorCode = ApiError.ofBiz(status,
					"账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书");
			return;
		}
		if ((status.equals("10002")) || (status.equals("10001"))) {
			pay.mApiRespErrorCode = ApiError.ofBiz(status, "该用户已冻结（或已重置）,需重新注册");
			return;
		}
		if (status.equals("20011")) {
			pay.mApiRespErrorCode = ApiError.ofBiz(status, "该订单已支付,不必重新支付");
			return;
		}
		// This code comes from a different ResultCode class than the SDP_OK check in payBill.
		if (status.equals(com.quararex.qp.v2.result.code.ResultCode.SMS_CODE_EXPIRE.getCode())) {
			pay.mApiRespErrorCode = ApiError.ofBiz(status,
					paramErrorInfo.optString("msg"));
			return;
		}
		if ("10021".equalsIgnoreCase(status)) {
			try {
				// pwd_locked_time is read as minutes and turned into milliseconds, so "30" becomes
				// 30 × 60 × 1000 = 1,800,000 ms for formatDuration.
				lockedMessage = "钱包密码锁定,请在"
						+ TextFormat.formatDuration(Integer.parseInt(paramErrorInfo
								.getJSONObject("result").getJSONObject("extention")
								.optString("pwd_locked_time")) * 60 * 1000) + "后再试";
			} catch (JSONException | NumberFormatException e) {
				// A missing result or extention object, or a non-numeric time, lands here and
				// leaves lockedMessage null.
				e.printStackTrace();
			}
			pay.mApiRespErrorCode = ApiError.ofBiz(status, lockedMessage == null ? paramErrorInfo.optString("msg") : lockedMessage);
			return;
		}
		if ("10020".equalsIgnoreCase(status)) {
			String message = paramErrorInfo.optString("msg");
			StringBuilder tempBuilder = new StringBuilder();
			// If "result" is missing, no extension details are read.
			JSONObject resultObj = paramErrorInfo.optJSONObject("result");
			JSONObject extentionObj = resultObj == null ? null
					: resultObj.optJSONObject("extention");
			tempBuilder.append(message);
			if (extentionObj != null) {
				// optInt gives 0 for a missing key, so a missing maximum with 3 used attempts
				// would read "还可以输入-3次".
				int maxWrongCount = extentionObj.optInt("pwd_max_wrong_count");
				int wrongCount = extentionObj.optInt("pwd_wrong_count");
				// Remaining attempts equal the maximum minus the used count, so 5 and 3 give
				// "还可以输入2次".
				tempBuilder.append("，还可以输入").append(maxWrongCount - wrongCount).append("次");
			}
			// Unlike the other branches, no status code is attached here.
			pay.mApiRespErrorCode = ApiError.ofBiz(null, tempBuilder.toString());
			return;
		}
		// Any status not matched above keeps its code and the server msg, which is an empty string
		// when absent.
		String msg = paramErrorInfo.optString("msg");
		pay.mApiRespErrorCode = ApiError.ofBiz(status, msg);
	}
}
