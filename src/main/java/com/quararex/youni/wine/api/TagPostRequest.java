/*
 * Holds parameters for listing posts by tag and turns them into a JSON body. The body carries the
 * tag list, current account id, timestamp, offset, page size and per-post comment count. The only
 * constructor is private and sets no URL, method or content type.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class TagPostRequest extends BaseRequest {
    
    int size;

    long timestamp;

    int offset;

    /**
     * Only a comment count is sent; unlike PostListRequest, there are no like or forwarder counts.
     */
    int commentPerResource;

    /**
     * Never null. An empty list sends "tags": [].
     */
    List<String> tags = new ArrayList<String>();

    private TagPostRequest() {

    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            JSONArray tagArray = new JSONArray();
            for (String tag : tags) {
                tagArray.put(tag);
            }

            // Sent as a nested JSON array, unlike PostListRequest, which sends its ids as a
            // string.
            json.put("tags", tagArray);
            json.put("sdid", AccountUtils.getNumAccount());
            json.put("timestamp", timestamp);
            json.put("offset", offset);
            json.put("size", size);
            json.put("commentPerResource", commentPerResource);
        } catch (JSONException e) {
            // The trace is printed and the partly filled object is returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
