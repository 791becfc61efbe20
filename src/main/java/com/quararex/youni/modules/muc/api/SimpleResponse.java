/*
 * Parses replies that carry only resultCode and resultMessage, after the inherited
 * stripControlChars.
 */
package com.quararex.youni.modules.muc.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只包含resultCode和resultMessage的返回
 */
public class SimpleResponse extends BaseResponse {

	private String resultMessage;
	private int resultCode = -1;

	@Override
	public void begin() {

	}

	@Override
	public void parseBody(String response) throws HttpException {
		try {
			response = stripControlChars(response);
			
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
			resultMessage = json.getString("resultMessage");
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Unlike RoomSearchResponse, a parse failure is rethrown as HttpException; if
			// resultMessage is missing, resultCode has already been set.
			throw new HttpException(e);
		}
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

}
