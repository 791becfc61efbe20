package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCodeResponse extends ApiMessage {

    private int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    public void parseResponse(String responseString) throws GroupChatException {
        try {
            // No control characters are stripped here, unlike the other responses.
            JSONObject jsonData = new JSONObject(responseString);
            resultCode = jsonData.getInt("resultCode");
        } catch (JSONException e) {
            throw new GroupChatException(e);
        }
    }

}
