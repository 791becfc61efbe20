/*
 * Parses the reply to a share report and keeps only the integer resultCode from its JSON body.
 */
package com.quararex.youni.modules.share;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareResponse extends BaseResponse {

	private static final long serialVersionUID = -1417856036552859491L;

	/**
	 * Stays 1 when the body is not valid JSON or has no integer resultCode, since both throw
	 * JSONException before the assignment.
	 */
	private int resultCode = 1;
	
	@Override
	public final void begin() {
	}
	
	public final int getResultCode() {
		return resultCode;
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		try {
			JSONObject jsonObject = new JSONObject(body);
			resultCode = jsonObject.getInt("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
