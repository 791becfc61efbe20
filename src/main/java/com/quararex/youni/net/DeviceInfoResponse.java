package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int resultCode = -1;

	public final int getResultCode() {
		return resultCode;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			resultCode = new JSONObject(stripControlChars(response)).getInt("resultCode");
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
