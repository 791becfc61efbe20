package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONObject;

/**
 * A result code that the server may send as a string; -1 when it can't be read.
 */
public final class ResultCodeStringResponse extends BaseResponse {
	private int resultCode = -1;

	public final int getResultCode() {
		return resultCode;
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		try {
			resultCode = Integer.parseInt(new JSONObject(stripControlChars(body)).getString("resultCode").trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void begin() {
	}
}
