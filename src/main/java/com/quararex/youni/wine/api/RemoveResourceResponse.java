/*
 * Parses a remove-resource reply into the public resultCode. A body that is not JSON, or that
 * lacks an integer "resultCode", is printed and leaves the code at -1.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class RemoveResourceResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;
    
    public int resultCode = -1;
    
    public RemoveResourceResponse() {
        super();
    }
    
    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        try {
            final String cutEntity = stripControlChars(entity);
            JSONObject json = new JSONObject(cutEntity);
            // Only this key is read, and any other keys are ignored.
            resultCode = json.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
