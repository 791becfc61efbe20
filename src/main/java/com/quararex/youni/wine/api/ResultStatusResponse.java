/*
 * Reads resultCode in the same way as ResultCodeResponse. The difference is that a malformed body
 * or missing key is rethrown as HttpException instead of being swallowed, leaving resultCode at
 * -1.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultStatusResponse extends BaseResponse {
    
    private int resultCode = -1;
    
    @Override
    public final void begin() {
    }
    
    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            body = stripControlChars(body);
            JSONObject resp = new JSONObject(body);
            resultCode = resp.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpException(e);
        }
    }
    
}
