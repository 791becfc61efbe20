/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.api.ResponseChecker, which the app does
 * not carry: a server answer succeeded when its return code is "0".
 */
package com.elbebex.wifilocating.sdk.api;

import com.elbebex.wifilocating.sdk.api.model.StateJSON;

public final class ResponseChecker {

	public static boolean isSuccess(StateJSON json) {
		return json != null && "0".equals(json.getRetCd());
	}

	/** No answer, or an answer with an error code. */
	public static boolean isFailure(StateJSON json) {
		return !isSuccess(json);
	}
}
