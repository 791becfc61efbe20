/*
 * Parses a JSON reply holding a resultCode and, when that code is 0, a result object, and keeps
 * both for the getters.
 */
package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectResultResponse extends ApiMessage {
    private static final long serialVersionUID = -277972260913232191L;
    /**
     * Starts at 1, so a failed parse reads as non-success.
     */
    private int resultCode = 1;
    private JSONObject result;

    public final int getResultCode() {
        return resultCode;
    }

    public final JSONObject getResult() {
        return result;
    }

    @Override
    public final void parseResponse(String jsonData) throws GroupChatException {
    	jsonData = stripControlChars(jsonData);
        try {
            final JSONObject o = new JSONObject(jsonData);
            final int code = o.getInt("resultCode");
            if(code == 0 ){
            	// A missing or non-object result throws before resultCode is assigned, so the
            	// field keeps its earlier value (1 on first use) and result may stay null.
            	result = o.getJSONObject("result");
            }
            resultCode = code;
        } catch (JSONException e) {
        	e.printStackTrace();
        }
    }

}
