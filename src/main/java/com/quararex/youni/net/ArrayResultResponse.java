package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply whose result is an array.
 */
public final class ArrayResultResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int resultCode = -1;
	private transient JSONArray result = new JSONArray();

	public final int getResultCode() {
		return resultCode;
	}

	public final JSONArray getResult() {
		return result;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject o = new JSONObject(stripControlChars(response));
			resultCode = o.getInt("resultCode");
			JSONArray array = o.optJSONArray("result");
			if (array != null) {
				result = array;
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
