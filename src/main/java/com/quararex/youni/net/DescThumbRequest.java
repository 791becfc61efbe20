/*
 * Parses a response holding a status code and, only when that code is zero, a description and a
 * thumbnail from its details object. The code stays -1 until a parse reads it, and malformed JSON
 * or a missing key becomes a GroupChatException.
 */
package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class DescThumbRequest extends ApiMessage {
	private int code = -1;
	private String desc;
	private String thumb;
	
	public final int getCode() {
		return code;
	}
	
	public final String getDesc() {
		return desc;
	}
	
	public final String getThumb() {
		return thumb;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			String clean = stripControlChars(response);
			JSONObject object = new JSONObject(clean);
			code = object.getInt("code");
			if (code == 0) {
				JSONObject details = object.getJSONObject("details");
				this.desc = details.getString("desc");
				this.thumb = details.getString("thumb");
			}
		}
		catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
