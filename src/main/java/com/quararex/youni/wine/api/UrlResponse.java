/*
 * Parses a reply that yields a URL and a message when resultCode is 0. Malformed JSON or a missing
 * key is rethrown as HttpException.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlResponse extends BaseResponse {
    
	private int resultCode = -1;
	// 结果消息
	private String resultMsg;
	private String url;
	
	@Override
	public void begin() {
	
	}

	@Override
	public void parseBody(String body) throws HttpException {
		try {
			body = stripControlChars(body);
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
			// For a nonzero code, url and resultMsg stay null.
			if(resultCode == 0) {
				resultMsg = json.getString("resultMsg");
				url = json.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			HttpException he = new HttpException(e);
			throw he;
		}
	}
}
