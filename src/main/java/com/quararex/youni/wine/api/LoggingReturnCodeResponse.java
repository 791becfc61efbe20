/*
 * Reads an integer returnCode from the body after stripControlChars. Malformed JSON or a missing
 * key is printed rather than thrown, and getReturnCode then returns -1.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingReturnCodeResponse extends BaseResponse {
	static final String TAG = LoggingReturnCodeResponse.class.getSimpleName();

	private int returnCode = -1;

	public final int getReturnCode() {
		return returnCode;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		body = stripControlChars(body);
		String tag = TAG;
		DebugLog.isEnabled();
		try {
			JSONObject resp = new JSONObject(body);
			returnCode = resp.getInt("returnCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
