/*
 * Reads resultCode and the number of new resources the server reports. Both are read whether or
 * not resultCode is 0.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class NewResourceResponse extends BaseResponse {
    
    private int resultCode = -1;
    
    private int newResourceNum = 0;

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) throws HttpException {
        try {
            final String cutEntity = stripControlChars(entity);
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
            // If "newResourceNum" is missing, resultCode keeps its parsed value and the count
            // stays 0, because the exception is swallowed.
            newResourceNum = json.getInt("newResourceNum");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
