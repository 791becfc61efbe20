/*
 * Puts the current account's sdid, the resource id, the timestamp, the direction and the page size
 * into one JSON object, and getPath returns its string form.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same body shape as ResourceMessagesRequest: a page of 20 around timestamp in the given
 * direction, with timestamp defaulting to 0.
 */
public class ResourceHistoryRequest extends BaseRequest {
	private String resourceId;
	private long timestamp;
	private int direction;
	private int size;

	public ResourceHistoryRequest(final String resourceId, final int direction) {
		this.size = 20;
		this.resourceId = resourceId;
		this.direction = direction;
	}

	public final void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public final String getPath() {
		final JSONObject object = new JSONObject();
		try {
			object.put("sdid", AccountUtils.getNumAccount());
			object.put("resourceId", this.resourceId);
			object.put("timestamp", this.timestamp);
			object.put("direction", this.direction);
			object.put("size", this.size);
			return object.toString();
		} catch (JSONException e) {
			// If a put fails, the string returned holds only the keys added before the failure.
			e.printStackTrace();
			return object.toString();
		}
	}
}
