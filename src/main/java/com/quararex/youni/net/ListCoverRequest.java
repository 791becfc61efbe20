/*
 * Parses a cover-list response into a status code and, only when that code is zero, an optional
 * list array, a required timestamp, and optional cover and package id strings.
 */
package com.quararex.youni.net;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class ListCoverRequest extends ApiMessage {
	/**
	 * Stays 1 if parsing fails before the code is read.
	 */
	private int code = 1;
	private JSONArray list;
	private long timestamp;
	private String cover;
	private String coverPkgId;
	
	public final int getCode() {
		return code;
	}
	
	public final JSONArray getList() {
		return list;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final String getCover() {
		return cover;
	}
	
	public final String getCoverPkgId() {
		return coverPkgId;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			String clean = stripControlChars(response);
			JSONObject object = new JSONObject(clean);
			code = object.getInt("code");
			if (code == 0) {
				// A missing list gives null and a missing cover or coverPkgId gives an empty
				// string, but a missing timestamp throws.
				list = object.optJSONArray("list");
				timestamp = object.getLong("timestamp");
				cover = object.optString("cover");
				coverPkgId = object.optString("coverPkgId");
			}
		}
		catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
