package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the given array from the reply's "result" array, as far as both reach.
 */
public final class IntArrayResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private final int[] values;
	private int resultCode = -1;

	public IntArrayResponse(int[] values) {
		this.values = values;
	}

	public final int getResultCode() {
		return resultCode;
	}

	public final int[] getValues() {
		return values;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject o = new JSONObject(stripControlChars(response));
			resultCode = o.getInt("resultCode");
			JSONArray array = o.optJSONArray("result");
			for (int i = 0; array != null && i < array.length() && i < values.length; i++) {
				values[i] = array.getInt(i);
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
