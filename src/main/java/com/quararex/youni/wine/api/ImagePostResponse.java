/*
 * Parses the reply to an image post. After stripControlChars the body is read with org.json.
 * resultCode and an optional resultMsg are always read, and resourceId and timestamp are read only
 * when the code is 0. Malformed JSON or a missing required key surfaces as HttpException.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePostResponse extends BaseResponse {

    /**
     * -1 means no body has been parsed yet.
     */
    private int resultCode = -1;
    private String resultMsg;
    private String resourceId;
    private long timestamp;

    public final int getResultCode() {
        return resultCode;
    }

    public final String getResultMessage() {
        return resultMsg;
    }

    public final String getResourceId() {
        return resourceId;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            body = stripControlChars(body);
            JSONObject resp = new JSONObject(body);
            resultCode = resp.getInt("resultCode");
            // optString yields an empty string when the key is absent, so the message is empty
            // rather than null once parsing gets this far.
            resultMsg = resp.optString("resultMsg");
            if (resultCode == 0) {
                resourceId = resp.getString("resourceId");
                timestamp = resp.getLong("timestamp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpException(e);
        }
    }
}
