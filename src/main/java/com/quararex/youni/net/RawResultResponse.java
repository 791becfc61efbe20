package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RawResultResponse extends ApiMessage {

    private int resultCode;

    private String rawResponse;

    public int getResultCode() {
        return resultCode;
    }

    public String getRawResponse() {
        return rawResponse;
    }
 
    @Override
    public void parseResponse(String responseString) throws GroupChatException {
        try {
        	// The raw body is kept even when it does not parse; resultCode then stays 0, which
        	// reads as success.
        	rawResponse = responseString;
            JSONObject jsonData = new JSONObject(responseString);
            resultCode = jsonData.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Public and mutable, and shared by all instances.
     */
    public static int counter = 0;
}
