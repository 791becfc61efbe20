/*
 * Parses a single-user reply. On resultCode 0 the whole body is handed to WineUser, so the user
 * fields sit at the top level beside resultCode.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineUser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResponse extends BaseResponse {
	private int resultCode;
	private WineUser user;

	public UserInfoResponse() {
		this.resultCode = -1;
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	public final WineUser getUser() {
		return this.user;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String rawbody) throws HttpException {
		try {
			rawbody = stripControlChars(rawbody);
			final JSONObject body = new JSONObject(rawbody);
			this.resultCode = body.getInt("resultCode");
			if (this.resultCode == 0) {
				// For any other code user stays null, so callers must check getResultCode or null
				// before using getUser.
				this.user = new WineUser(body);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}
}
