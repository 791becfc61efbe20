package com.quararex.youni.modules.muc;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRoomNameResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 when the body can't be parsed or resultCode isn't 200; missing keys read as 0 or an
     * empty string through optInt and optString.
     */
    private int status = -1;

    private boolean success = false;

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            String wholeBody = stripControlChars(body);
            JSONObject jo = new JSONObject(wholeBody);
            if (jo.optInt("resultCode") == 200) {
                status = 0;
                // For example {"resultCode":200,"resultMessage":"ok","resultPayload":0} gives
                // status 0 with success false.
                if (jo.optString("resultMessage").equals("ok")
                        && jo.optInt("resultPayload") == 1) {
                    success = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int getStatus() {
        return status;
    }

    public final boolean isSuccess() {
        return success;
    }
}
