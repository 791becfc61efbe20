/*
 * Reads resultCode from a JSON body into a field, logging and swallowing any failure.
 */
package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONObject;

public class ResultCodeParser extends BaseResponse {
	
	private int resultCode = -2233;

	@Override
	public final void parseBody(String body) throws HttpException {
		try {
            String json = stripControlChars(body);
			JSONObject o = new JSONObject(json);
			// Integer.decode accepts hex and octal forms, so "0x10" gives 16 and "010" gives 8. On
			// any failure resultCode keeps its prior value, which is -2233 on a fresh object.
			String code = o.getString("resultCode");
			this.resultCode = Integer.decode(code);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	@Override
	public final void begin() {
	}

}
