package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend list request, carrying the version of the list already held.
 */
public final class TimeStampRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private String timeStamp;

	public final String getTimeStamp() {
		return timeStamp;
	}

	public final void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * {"t": version}, or {} when no version is held.
	 */
	public final String toJson() {
		JSONObject o = new JSONObject();
		try {
			if (timeStamp != null) {
				o.put("t", timeStamp);
			}
		} catch (JSONException e) {
			return null;
		}
		return o.toString();
	}
}
