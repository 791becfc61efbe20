/*
 * Reads the result code from an error reply and, for any nonzero code, the "errorMsg" text.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
	public int resultCode = -1;
	public String errorMsg = null;

	@Override
	public void begin() {
	}

	@Override
	public void parseBody(String body) throws HttpException {

		try {
			body = stripControlChars(body);
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
			// errorMsg stays null when resultCode is 0. A missing resultCode leaves it at -1,
			// because parse errors are only printed.
			if (resultCode != 0) {
				errorMsg = json.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
