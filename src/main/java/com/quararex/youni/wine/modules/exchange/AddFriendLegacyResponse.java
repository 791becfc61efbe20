/*
 * Parses an add-friend reply: control characters are stripped, resultCode is read, and numAccount
 * is read only when resultCode is 0.
 */
package com.quararex.youni.wine.modules.exchange;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendLegacyResponse extends BaseResponse {
	static final String TAG = AddFriendResponse.class.getSimpleName();
	/**
	 * Stays -1 when the body is not valid JSON, since the parse error is only printed.
	 */
	private int resultCode = -1;
	private String numAccount;
	
	public AddFriendLegacyResponse() {

	}
	
	public final int getResultCode() {
		return resultCode;
	}


	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		String realJson = stripControlChars(body);
		try {
			JSONObject json = new JSONObject(realJson);
			resultCode = json.getInt("resultCode");
			if (resultCode == 0) {
				numAccount = json.getString("numAccount");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	
}
