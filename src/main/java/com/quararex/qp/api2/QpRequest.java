/*
 * Runs one HTTP call through BaseHttpRequest and turns the result map into text or JSON.
 * requestSync calls doRequest on the current thread and returns a JSONObject. requestAsync stores
 * a callback and passes itself to execute, so the reply arrives in onResult and goes to that
 * callback as a String or a JSONObject, depending on which callback interface it implements.
 * parseResult serves both paths and replaces a null result map with a no-network error reply built
 * by DeviceInfo.
 */
package com.quararex.qp.api2;

import android.os.Bundle;
import android.text.TextUtils;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.ResultCodes;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http服务，实现BaseHttpRequest接口实现的功能
 */
public final class QpRequest extends BaseHttpRequest implements
		BaseHttpRequest.Callback {

	/**
	 * 响应回调
	 */
	public interface ResponseCallback<T> {
		void doResponse(T result);
	}

	public interface JsonResponseCallback extends ResponseCallback<JSONObject> {
	}

	public interface StringResponseCallback extends ResponseCallback<String> {
	}

	// 数据存储
	protected String apiPath;
	protected Bundle headers;
	protected Bundle params;
	/**
	 * onResult delivers only to StringResponseCallback or JsonResponseCallback instances, so other
	 * ResponseCallback implementations receive nothing.
	 */
	protected ResponseCallback callback2;

	/*** 客户端发送同步请求 会阻塞当前线程 */
	public final JSONObject requestSync(String action, Bundle postParams,
			Bundle getParams) {
		// A null action returns null before anything is stored or sent.
		if (action == null) {
			return null;
		}
		apiPath = action;
		headers = postParams;
		params = getParams;

		// 阻塞执行，忽略callback
		String resp = parseResult(doRequest());
		try {
			// This check runs after the request has been sent. With an empty cached token the
			// reply is dropped, and a codeSmsFailed object asking the user to re-authenticate is
			// returned instead.
			if (TextUtils.isEmpty(QpSdk.getInstance().getCache().getToken())) {
				JSONObject notKnown = new JSONObject();
				notKnown.put("status", ResultCodes.codeSmsFailed);
				notKnown.put("msg", "你的手机需要重新认证，请回到首页重新认证");
				return notKnown;
			}
			return new JSONObject(resp);
		} catch (JSONException e) {
			// Text that is not a JSON object is replaced by a codeForbidden error reply, and null
			// is returned only if that reply fails to parse as well.
			try {
				return new JSONObject(DeviceInfo.buildResponseJson(
						ResultCodes.codeForbidden, ResultCodes.codeForbidden,
						DeviceInfo.getErrorMessage(ResultCodes.codeForbidden)));
			} catch (JSONException ie) {
			}
		}
		return null;
	}

	/**
	 * 客户端发送异步请求
	 */
	public final void requestAsync(String action, Bundle postParams,
			Bundle getParams,
			ResponseCallback jsonResponseCallback) {
		if (action == null)
			return;// 保证不会由于null导致的NPE

		apiPath = action;
		headers = postParams;
		callback2 = jsonResponseCallback;
		params = getParams;
		// execute gets this object as its callback, so BaseHttpRequest reports back through
		// onResult.
		this.execute(this);
	}

	@Override
	protected final Bundle getParams() {
		return headers;
	}

	@Override
	protected final String getUrl() {
		return apiPath;
	}

	@Override
	public final Bundle getHeaders() {
		return params;
	}

	/**
	 * 响应订阅者Callback
	 * 
	 * @param result
	 */
	@Override
	public final void onResult(Map<String, Object> result) {
		String resp = parseResult(result);
		if (callback2 != null) {
			// The String check comes first, so a callback that implements both interfaces gets the
			// raw text.
			if (callback2 instanceof StringResponseCallback) {
				((StringResponseCallback) callback2).doResponse(resp);
			} else if (callback2 instanceof JsonResponseCallback) {
				try {
					JSONObject json = new JSONObject(resp);
					((JsonResponseCallback) callback2).doResponse(json);
				} catch (JSONException e) {
					// response text is not a valid JSON object
					e.getMessage();
					try {
						((JsonResponseCallback) callback2)
								.doResponse(new JSONObject(DeviceInfo
										.buildResponseJson(
												ResultCodes.codeForbidden,
												ResultCodes.codeForbidden,
												DeviceInfo
														.getErrorMessage(ResultCodes.codeForbidden))));
					} catch (JSONException ie) {
					}
				}
			}
		}
	}

	/**
	 * 取出响应文本，没有结果时构造错误响应
	 * 
	 * @return 响应文本或错误响应
	 */
	private final static String parseResult(Map<String, Object> result) {
		String strResult = null;
		if (result != null) {
			((Integer) result.get("NETWORK_STATUS")).intValue();
			strResult = (String) result.get("NETWORK_RESULT");
		} else {
			// With no result map at all, the caller still receives JSON text carrying
			// codeNoNetwork as both codes and its error message.
			int code = ResultCodes.codeNoNetwork;
			strResult = DeviceInfo.buildResponseJson(code, code,
					DeviceInfo.getErrorMessage(code));
		}
		return strResult;
	}
}
