/*
 * Reads the result code from the reply to a refusal; GroupChatActions.refuseUser counts only 200
 * as success.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RefuseUserResponse extends BaseResponse {
    /**
     * Stays -1 when the body is not valid JSON; a missing key parses as 0.
     */
    private int resultCode = -1;

    @Override
    public final void begin() {
    }

    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            String jsonString = stripControlChars(body);
            JSONObject result = new JSONObject(jsonString);
            this.resultCode = result.optInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
