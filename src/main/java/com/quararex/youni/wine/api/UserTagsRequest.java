/*
 * Builds JSON with the account id and a tags array, copied element by element from the tags field.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTagsRequest extends BaseRequest {
    
    /**
     * Starts as an empty array, so with no tags getPath still emits "tags":[] rather than leaving
     * the key out.
     */
    private String[] tags = new String[0];
    
    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try {
            request.put("sdid", AccountUtils.getNumAccount());
            JSONArray jsonTags = new JSONArray();
            for (int i = 0; i < tags.length; i++) {
                jsonTags.put(tags[i]);
            }
            request.put("tags", jsonTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }
    
}
