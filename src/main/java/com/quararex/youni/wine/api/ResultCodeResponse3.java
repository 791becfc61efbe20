/*
 * Reads only a resultCode and exposes it through a getter. Any JSON error, including a missing
 * key, is printed and rethrown as HttpException.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class ResultCodeResponse3 extends BaseResponse {

    /**
     * Defaults to 0 rather than -1, but a parse failure throws HttpException instead of leaving it
     * as success.
     */
    private int resultCode;
    
    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        try {
            String cutEntity = stripControlChars(entity);
            JSONObject json = new JSONObject(cutEntity);
            // Any other keys in the reply are ignored.
            resultCode = json.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpException(e);
        }
    }
}
