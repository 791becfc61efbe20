/*
 * Parses an account query reply. Control characters are stripped, resultCode is read, and
 * numAccount is read only when resultCode is 0.
 */
package com.quararex.youni.modules.profile;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountQueryResponse extends BaseResponse {
	static final String TAG = AccountQueryResponse.class.getSimpleName();

	/**
	 * -1 until a reply parses, and again after a failed parse.
	 */
	private int resultCode = -1;
	private String numAccount;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getNumAccount() {
		return numAccount;
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		body = stripControlChars(body);
		try {
			JSONObject jo = new JSONObject(body);
			resultCode = jo.getInt("resultCode");
			if (resultCode == 0) {
				numAccount = jo.getString("numAccount");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON or a missing key resets both fields, so callers see -1 and null
			// rather than partial values. This includes resultCode 0 with no numAccount.
			resultCode = -1;
			numAccount = null;
		}
	}

	@Override
	public final void begin() {
	}
}
