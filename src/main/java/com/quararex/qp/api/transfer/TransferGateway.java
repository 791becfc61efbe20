package com.quararex.qp.api.transfer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiCallState;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.ApiResponseHandler;
import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api.spread.sdp.modules.SDPResult;
import com.quararex.qp.api.spread.sdp.modules.TransferResp;
import com.quararex.qp.api.spread.sdp.modules.TransferRsExt;
import com.quararex.qp.api.spread.sdp.modules.TransferRsItem;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.DateParser;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.youni.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps the face-to-face HTTP calls. Every result and error code is written back into the owning
 * F2fTransferApi, which the listener then reads.
 */
public final class TransferGateway extends ApiCallState {
    
	final F2fTransferApi api;

    public TransferGateway(HttpGateway apiGateway, F2fTransferApi api){
        super(apiGateway);
        this.api = api;
    }
    
    /**
     * 异步发送转账请求
     * @throws UnsupportedEncodingException 
     */
    public void transfer(HashMap<String, Object> params, ApiListener listener, String phone) throws UnsupportedEncodingException{
        listener.onStart();
        // The phone is URL-encoded here because PhonePostRequest appends it to the query string
        // unchanged.
        gateway.send(new PhonePostRequest(params, ApiEndpoints.createFacePayUrl, "POST", URLEncoder.encode(phone, "UTF-8")), new OrderNoCallback(listener, this, api));
    }
    
    /**
     * 异步发送订单信息上传请求
     */
	public void reportBill(HashMap<String, Object> params, ApiListener listener, String phone) throws UnsupportedEncodingException{
		listener.onStart();
		gateway.send(new PhonePostRequest(params, ApiEndpoints.updateFacePayUrl, "POST", URLEncoder.encode(phone, "UTF-8")), new ApiResponseHandler<F2fTransferApi>(listener, this, api));
	}
	
	/**
     * 异步发送转账查询
	 * @throws UnsupportedEncodingException 
     */
	public void query(HashMap<String, Object> params, ApiListener listener) throws UnsupportedEncodingException{
		listener.onStart();
		gateway.send(new PhonePostRequest(params, ApiEndpoints.queryFacePayTotalAmountUrl, "POST", URLEncoder.encode(SendMoneyHelper.getSelfMobileNumber(), "UTF-8")), new AmountCallback(listener, this, api));
	}

	/**
	 * 异步发送当面付转账请求，结果写入gateway所属API的transferResult
	 */
	public static void createFacePayOrder(final TransferGateway gateway, final Context context, HashMap<String, String> map, final ApiListener listener){
		listener.onStart();
		Bundle bundle = new Bundle();
		bundle.putString("payeeMobile", map.get("payeeMobile"));
		bundle.putString("amount", map.get("amount"));
		bundle.putString("password", map.get("password"));
		// acceptPassword is always sent empty, whatever the map holds for it.
		bundle.putString("acceptPassword", "");
		bundle.putString("encryptKey", map.get("encryptKey"));
		bundle.putString("productDesc", map.get("productDesc"));
		bundle.putString("memo", map.get("productDesc"));
		bundle.putString("requestSeq", map.get("requestSeq"));
		bundle.putString("merchantOrderId", map.get("merchantOrderId"));
		bundle.putString("appID", DeviceInfo.getAppId());
		bundle.putString("transferType", map.get("transferType"));
		new QpHttpClient(context).requestAsync(ApiEndpoints.transfersPath, null, bundle, new QpRequest.JsonResponseCallback() {
			@Override
			public void doResponse(JSONObject object) {
				String response = object.toString();
				String logMessage = "SpreadSdpGateway:transferSDP:consume json response [response body " + response;
				DebugLog.debug();
				// 页面已关闭时忽略结果
				if (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
					Gson gson = new Gson();
					TransferResp resp;
					// If the full response shape fails to parse, the fallback keeps only code, msg
					// and status. If that parse also fails, the error code is set to internal
					// error.
					try {
						resp = gson.fromJson(response, TransferResp.class);
					} catch (Exception e) {
						SDPResult result = gson.fromJson(response, SDPResult.class);
						resp = new TransferResp();
						try {
							resp.code = result.code;
							resp.msg = result.msg;
							resp.status = result.status;
						} catch (Exception e1) {
							resp.status = ApiErrorCode.INTERNAL_ERROR.getCode();
							resp.msg = ApiErrorCode.INTERNAL_ERROR.getMessage();
						}
					}
					try {
						if (resp.isRespOk()) {
							// Only the first entry of the first item map is read. With an empty
							// items list, nothing new is set, so a callback fires only if an error
							// code is already present.
							if (resp.items.size() > 0) {
								gateway.api.transferResult = null;
								Iterator<Map.Entry<String, TransferRsItem>> iterator = resp.items.get(0).entrySet().iterator();
								if (iterator.hasNext()) {
									Map.Entry<String, TransferRsItem> entry = iterator.next();
									gateway.api.transferResult = entry.getValue();
								}
								// A true state marks success: the order's count becomes 2 and it
								// gets the server's pay time.
								if (gateway.api.transferResult != null && gateway.api.transferResult.state) {
									gateway.api.order.count = 2;
									gateway.api.order.timestamp = gateway.api.transferResult.payTime;
									listener.onSuccess();
								} else if (gateway.api.transferResult.transferRsExt != null) {
									gateway.handleTransferError(String.valueOf(gateway.api.transferResult.returnCode),
											gateway.api.transferResult.message, gateway.api.transferResult.transferRsExt);
								} else {
									gateway.api.mApiRespErrorCode = ApiError.ofBiz(String.valueOf(gateway.api.transferResult.payStatus),
											gateway.api.transferResult.message);
								}
							}
						} else if ("2".equals(resp.status)) {
							gateway.api.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
						} else {
							gateway.api.mApiRespErrorCode = ApiError.ofBiz(resp.status, TextUtils.isEmpty(resp.msg) ? null : resp.msg);
						}
					} catch (Exception e) {
						gateway.api.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.CALLER_ERROR);
					} finally {
						// onFailure fires whenever the api holds any error code when this block
						// finishes.
						if (gateway.api.mApiRespErrorCode != null) {
							listener.onFailure();
						}
					}
				}
			}
		});
	}

	/**
	 * 根据转账返回码设置错误信息
	 */
	private void handleTransferError(String code, String message, TransferRsExt ext) {
		// Return codes 1 to 3 map to a network error. The next two groups get fixed messages and
		// ignore the server's message.
		if (code.equalsIgnoreCase("1") || code.equalsIgnoreCase("2") || code.equalsIgnoreCase("3")) {
			api.mApiRespErrorCode = ApiError.fromErrorCode(ApiErrorCode.NETWORK_ERROR);
		} else if (code.equals("01019") || code.equals("01020") || code.equals("01040")) {
			api.mApiRespErrorCode = ApiError.ofBiz(code,
					"\u8d26\u6237\u5df2\u51bb\u7ed3\uff0c\u670d\u52a1\u4e0d\u53ef\u7528\n\u5982\u6709\u7591\u95ee\uff0c\u53ef\u8054\u7cfbNimbus\u5c0f\u79d8\u4e66");
		} else if (code.equals("10002") || code.equals("10001")) {
			api.mApiRespErrorCode = ApiError.ofBiz(code,
					"\u8be5\u7528\u6237\u5df2\u51bb\u7ed3\uff08\u6216\u5df2\u91cd\u7f6e\uff09,\u9700\u91cd\u65b0\u6ce8\u518c");
		} else {
			if ("10021".equalsIgnoreCase(code)) {
				// The remaining lock time is unLockTime minus now. For example, unlock at 10:30:00
				// with the time now 10:00:00 gives 1,800,000 ms. If unLockTime cannot be parsed,
				// now is used, giving about zero.
				Date date = DateParser.parse(ext.unLockTime, "yyyy-MM-dd HH:mm:ss");
				message = "\u94b1\u5305\u5bc6\u7801\u9501\u5b9a,\u8bf7\u5728" + DeviceInfo.formatDuration((date == null
						? new Date() : date).getTime() - (System.currentTimeMillis() - DeviceInfo.getTimeDistance())) + "\u540e\u518d\u8bd5";
			} else if ("10020".equalsIgnoreCase(code)) {
				// The tries left are the maximum minus the wrong count, for example 5 − 3 = 2, and
				// no error code is attached. Counts that are not numbers throw, and doResponse
				// turns that into CALLER_ERROR.
				StringBuilder builder = new StringBuilder();
				builder.append(message);
				builder.append("\uff0c\u8fd8\u53ef\u4ee5\u8f93\u5165")
						.append(Integer.parseInt(ext.pwdMaxWrongCount) - Integer.parseInt(ext.pwdWrongCount))
						.append("\u6b21");
				api.mApiRespErrorCode = ApiError.ofBiz(null, builder.toString());
				return;
			}
			api.mApiRespErrorCode = ApiError.ofBiz(code, message);
		}
	}
    
    private final class OrderNoCallback extends ApiResponseHandler<F2fTransferApi> {

        public OrderNoCallback(ApiListener listener, ApiCallState callState, F2fTransferApi apiClient) {
            super(listener, callState, apiClient);
        }

        @Override
        public final void handleBizResponse(JsonResult result) throws Exception {
        	JSONObject json = result.getJson();
        	String stateCode = json.optString(ResultCode.OK.getKey());
        	// BILL_REPEAT counts as success, so a resubmitted order still returns its orderNo.
        	if (!TextUtils.isEmpty(stateCode) && (stateCode.equals(ResultCode.OK.getValue()) || stateCode.equals(ResultCode.BILL_REPEAT.getValue()))) {
                TransferGateway.this.api.order.avatarUrl = result.getJson().optString("orderNo");
                listener.onSuccess();
                return;
			}
            handleBizFailure(result);
        }
    }

	private final class AmountCallback extends ApiResponseHandler<F2fTransferApi> {

        public AmountCallback(ApiListener listener, ApiCallState callState, F2fTransferApi apiClient) {
            super(listener, callState, apiClient);
        }

        @Override
        public final void handleBizResponse(JsonResult result) throws Exception {
        	JSONObject json = result.getJson();
        	String stateCode = json.optString(ResultCode.OK.getKey());
        	if (!TextUtils.isEmpty(stateCode) && (stateCode.equals(ResultCode.OK.getValue()) || stateCode.equals(ResultCode.BILL_REPEAT.getValue()))) {
                // The total is kept as the raw string from the response; it is empty if the field
                // is absent.
                TransferGateway.this.api.amount = result.getJson().optString("amount");
                listener.onSuccess();
                return;
			}
            handleBizFailure(result);
        }
    }
}
