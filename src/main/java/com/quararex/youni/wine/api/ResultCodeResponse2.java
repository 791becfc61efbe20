package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.HttpResponse3;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCodeResponse2 extends HttpResponse3 {

	public int resultCode = -1;

	@Override
	public void begin() {
	}
	
	@Override
	public void parseBody(String body) throws HttpException {
		try {
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
