/*
 * Parses the area-check reply into a result code, an in-area flag and a count of new resources,
 * which callers read through the getters after parseBody has run.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaCheckResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * If the body fails to parse, these defaults remain, because the JSONException is only
	 * printed. Fields read before the failing key keep their parsed values.
	 */
	private int resultCode = -1;
	private boolean inArea = false;
	private int newResourceNum = 0;
	
	@Override
	public void begin() {
		
	}

	@Override
	public void parseBody(String body) throws HttpException {
		try  {
			body = stripControlChars(body);
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
			inArea = json.getBoolean("inArea");
			newResourceNum = json.getInt("newResourceNum");
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public boolean isInArea() {
		return inArea;
	}
	
	public int getNewResourceNum() {
		return newResourceNum;
	}
}
