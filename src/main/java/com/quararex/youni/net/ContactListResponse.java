package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a phone book upload: a result code and the md5 of the phone book the server holds.
 */
public final class ContactListResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int resultCode = -1;
	private String contactsMd5;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getContactsMd5() {
		return contactsMd5;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject o = new JSONObject(stripControlChars(response));
			resultCode = o.getInt("resultCode");
			contactsMd5 = o.optString("md5contacts", null);
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
