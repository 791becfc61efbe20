/*
 * Reads the room search reply; a RoomCard is built from roomInfo only when resultCode is 200,
 * otherwise getRoom returns null.
 */
package com.quararex.youni.modules.muc.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.modules.muc.RoomCard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找公共聊天室的返回
 */
public class RoomSearchResponse extends BaseResponse {

	private String resultMessage;
	/**
	 * Stays -1 when the body is not valid JSON, because parse errors are printed and swallowed
	 * here.
	 */
	private int resultCode = -1;
	private RoomCard room;
	

	@Override
	public void begin() {
		
	}

	@Override
	public void parseBody(String response) throws HttpException {
		response = stripControlChars(response);
		
		try {
			JSONObject json = new JSONObject(response);
			
			resultCode = json.getInt("resultCode");
			resultMessage = json.getString("resultMessage");
			
			if (resultCode == 200) {
				// A 200 reply without roomInfo throws here and is caught, leaving resultCode 200
				// with a null room.
				final JSONObject roomJson = json.getJSONObject("roomInfo");
				room = new RoomCard(roomJson);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getResultMessage() {
		return resultMessage;
	}

	public int getResultCode() {
		return resultCode;
	}
	
	public RoomCard getRoom() {
		return this.room;
	}

}
