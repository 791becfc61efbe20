/*
 * Handles the JSON reply of a module password check: it ends the listener's progress first, then
 * reports success when status matches the OK code ignoring case, or lets the requester record the
 * error on its gateway before reporting failure.
 */
package com.quararex.qp.api.password;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ResultCodes;

import org.json.JSONObject;

final class CheckPwdCallback implements QpRequest.JsonResponseCallback {

	private final ApiListener listener;
	final PasswordRequester requester;

	CheckPwdCallback(PasswordRequester requester, ApiListener listener) {
		this.requester = requester;
		this.listener = listener;
	}

	/**
	 * 解析json
	 */
	@Override
	public final void doResponse(JSONObject json) {
		this.listener.onFinish();

		String code = json.optString("status");
		if (code.equalsIgnoreCase(new StringBuilder().append(ResultCodes.codeHttpOk)
				.toString())) {
			this.listener.onSuccess();
			return;
		}

		this.requester.handlePwdError(json, code);
		this.listener.onFailure();
	}
}
