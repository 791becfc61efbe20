/*
 * Parses only resultCode from a JSON reply after stripControlChars. Malformed JSON or a missing
 * code is logged and rethrown as GroupChatException, and getResultCode then still returns the
 * previous value.
 */
package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCodeResponse3 extends ApiMessage {
	private int resultCode;

	@Override
	public final void parseResponse(String data) throws GroupChatException {
		try {
			String json = stripControlChars(data);
			JSONObject o = new JSONObject(json);
			resultCode = o.getInt("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new GroupChatException(e);
		}
	}

	public final int getResultCode(){
		return resultCode;
	}

}
