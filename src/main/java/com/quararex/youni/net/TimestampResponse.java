package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimestampResponse extends ApiMessage {
	
	private static final long serialVersionUID = 3698087287490123879L;
	
	/**
	 * Starts at 1 so that a body that fails to parse never reads as success.
	 */
	private int resultCode = 1;
	private JSONObject result;
	private long timestamp;
	
	public int getResultCode() {
		return resultCode;
	}
	
	public JSONObject getResult(){
		return result;
	}
	
	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void parseResponse(String responseString) throws GroupChatException {
		responseString = stripControlChars(responseString);
		try {
			JSONObject jsonResult = new JSONObject(responseString);
			resultCode = jsonResult.getInt("resultCode");
			// result and timestamp are set only when resultCode is 0; otherwise they stay null and
			// zero.
			if (resultCode == 0) {
				result = jsonResult.getJSONObject("result");
				timestamp = jsonResult.getLong("timestamp");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
