package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShakeResponse extends ApiMessage {
	//默认失败
	private int errorCode = -1;
	private String shakeMessage;
	private int shakeId;
	public void parseResponse(String responseString) throws GroupChatException{
			try {
				responseString = stripControlChars(responseString);
				JSONObject jsonData = new JSONObject(responseString);
				errorCode = jsonData.getInt("errorCode");
				if (errorCode == 0) {
					JSONObject jsonShake = jsonData.getJSONObject("shake");
					//摇一摇的消息id
					shakeId = jsonShake.getInt("id");
					//摇一摇的消息
					shakeMessage = jsonShake.getString("message");
				}
			} catch (JSONException e) {
				throw new GroupChatException(e);
			}
	}
	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * @return the shakeMessage
	 */
	public String getShakeMessage() {
		return shakeMessage;
	}
	
}
