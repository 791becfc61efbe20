/*
 * Reads the integer resultCode from the reply JSON. A parse error or missing key becomes
 * GroupChatException before resultCode is assigned, so a fresh object keeps 0.
 */
package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class StatusResponse extends ApiMessage {

	private static final long serialVersionUID = -8938941967472389332L;

	private int resultCode;

	public final int getResultCode() {
		return resultCode;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
