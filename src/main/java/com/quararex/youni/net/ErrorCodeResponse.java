package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply holding only an error code, 0 for success.
 */
public final class ErrorCodeResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int errorCode = -1;

	public final int getErrorCode() {
		return errorCode;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			errorCode = new JSONObject(stripControlChars(response)).getInt("errorCode");
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
