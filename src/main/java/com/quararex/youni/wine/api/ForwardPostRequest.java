/*
 * Serializes a forwarded-posts query. Code in this package fills the package-visible fields, then
 * getPath copies them with the current account into one flat JSON object. The account goes as its
 * string form and is not parsed to a number.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class ForwardPostRequest extends BaseRequest {

    String toSdid;
    
    long timestamp;
    
    /**
     * The counts and the timestamp are written as JSON numbers. An int that was never set is still
     * sent, as 0, rather than left out.
     */
    int size;
    
    int commentPerResource;
    
    int likePerResource;
    
    int forwardPerResource;

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", AccountUtils.getNumAccount());
            json.put("toSdid", toSdid);
            json.put("timestamp", timestamp);
            // direction is always sent as 0. The forward count goes under the key
            // "forwordPerResource", spelled as written, which the server must match.
            json.put("direction", 0);
            json.put("size", size);
            json.put("commentPerResource", commentPerResource);
            json.put("likePerResource", likePerResource);
            json.put("forwordPerResource", forwardPerResource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
