/*
 * Parses the JSON answer to a join application into a result code and, for code 200 only, a
 * payload string.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyJoinResponse extends BaseResponse {
    /**
     * Stays -1 when the body fails to parse as JSON; a parsed body without resultCode gives 0
     * through optInt.
     */
    private int resultCode = -1;
    private String resultPayload;

    @Override
    public final void begin() {

    }

    public final int getResultCode() {
        return resultCode;
    }

    public final String getResultPayload() {
        return resultPayload;
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            String jsonString = stripControlChars(body);
            JSONObject result = new JSONObject(jsonString);
            this.resultCode = result.optInt("resultCode");
            if (this.resultCode == 200) {
                // optString yields an empty string when the key is missing, so a 200 without a
                // payload gives "", while any other code leaves the payload null.
                this.resultPayload = result.optString("resultPayload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
