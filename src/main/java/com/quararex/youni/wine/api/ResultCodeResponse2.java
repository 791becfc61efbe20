/*
 * Reads only resultCode from a reply, leaving it at -1 when the body is not JSON or lacks the key.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCodeResponse2 extends BaseResponse {

	public int resultCode = -1;

	@Override
	public void begin() {
	}
	
	@Override
	public void parseBody(String body) throws HttpException {
		try {
			// The body is parsed without stripControlChars first.
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
