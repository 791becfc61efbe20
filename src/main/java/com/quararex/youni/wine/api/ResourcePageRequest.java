/*
 * Serializes an offset-based page query. Callers set the public size, direction and offset
 * directly, and getPath adds the current account; ints that were never set are sent as 0.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class ResourcePageRequest extends BaseRequest {

    public int size;

    public int direction;
    
    public int offset;

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", AccountUtils.getNumAccount());
            json.put("offset", offset);
            json.put("direction", direction);
            json.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
