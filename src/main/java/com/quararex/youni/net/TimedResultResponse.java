package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimedResultResponse extends ApiMessage {
    private static final long serialVersionUID = -7588202896636288846L;
    /**
     * Defaults to 1, so parse failure reads as an error.
     */
    private int resultCode = 1;
    private String msg;
    private long timestamp;
    private JSONObject result;

    public final int getResultCode() {
        return resultCode;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    @Override
    public final void parseResponse(String jsonData) throws GroupChatException {
    	jsonData = stripControlChars(jsonData);
        try {
            final JSONObject o = new JSONObject(jsonData);
            // msg, timestamp and result are all required when resultCode is 0. A missing one is
            // logged and resultCode is set back to 1, so the response reads as an error.
            resultCode = o.getInt("resultCode");
            if(resultCode == 0 ){
	            msg = o.getString("msg");
	            timestamp = o.getLong("timestamp");
	            result = o.getJSONObject("result");
            }
        } catch (JSONException e) {
        	e.printStackTrace();
        	resultCode = 1;
        }
    }

}
