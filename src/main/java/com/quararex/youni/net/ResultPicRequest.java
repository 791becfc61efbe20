/*
 * Parses a response holding a result object, a default picture and a timestamp, and keeps
 * resultCode at 0 only when result has at least one entry.
 */
package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class ResultPicRequest extends ApiMessage {
	/**
	 * Stays 1 until a response is parsed.
	 */
	private int resultCode = 1;
	private JSONObject result;
	private long timestamp;
	private String defaultPic;
	
	public final int getResultCode() {
		return resultCode;
	}
	
	public final JSONObject getResult() {
		return result;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final String getDefaultPic() {
		return defaultPic;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			String clean = stripControlChars(response);
			JSONObject object = new JSONObject(clean);
			resultCode = object.getInt("resultCode");
			if (resultCode == 0) {
				this.result = object.optJSONObject("result");
				this.defaultPic = object.optString("defaultPic");
				this.timestamp = object.getLong("timestamp");
				
				// A missing or empty result turns success into code 2. For example, resultCode 0
				// with result {} makes getResultCode() return 2, while timestamp and defaultPic
				// stay set.
				if (result == null || result.length() == 0) {
					this.resultCode = 2;
				}
			}
		}
		catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
