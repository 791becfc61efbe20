/*
 * Parses a JSON reply that carries only a numeric resultCode and exposes that code.
 */
package com.quararex.youni.news.channel;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.ApiMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultResponse extends ApiMessage {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 until a reply is parsed; a reply that lacks resultCode or is not valid JSON keeps
	 * the previous value and raises GroupChatException.
	 */
	int resultCode = -1;

    @Override
    public final void parseResponse(String response) throws GroupChatException {
        try {
            String jsonStr = stripControlChars(response);
            JSONObject json = new JSONObject(jsonStr);
            resultCode = json.getInt("resultCode");
        } catch (JSONException e) {
            throw new GroupChatException(e);
        }
    }

    public final int getResultCode() {
        return resultCode;
    }
}
