/*
 * Builds the JSON body for cancelling a like on one resource. The constructor fixes the target
 * resource, URL and content type, and getPath reads the current account each time it runs and
 * pairs it with that resource id.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class CancelLikeRequest extends BaseRequest {
    
    private static final long serialVersionUID = 632271315224409187L;

    private String resourceId;
    
    public CancelLikeRequest(String resourceId) {
        // resourceId is not checked. A null id goes to JSONObject.put, which leaves the key out of
        // the body.
        this.resourceId = resourceId;
        
        setUrl(UrlUtils.appendSdid("http://service.example/feed/cancel_like"));
        setContentType("application/octet-stream");
    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // Sent as a number. If parsing fails, the catch returns an empty object without
            // resourceId.
            json.put("sdid", Long.parseLong(AccountUtils.getNumAccount()));
            json.put("resourceId", resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
