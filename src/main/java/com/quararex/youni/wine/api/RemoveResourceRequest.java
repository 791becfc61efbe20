/*
 * Builds the request that deletes one resource. The constructor stores the resource id and sets
 * the endpoint and content type. getPath reads the account id from AccountUtils when it
 * serializes, instead of taking it from the caller.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class RemoveResourceRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    private String resourceId;
    
    public RemoveResourceRequest(String resourceId) {
        this.resourceId = resourceId;
        
        setUrl(UrlUtils.appendSdid("http://service.example/feed/remove"));
        setContentType("application/octet-stream");
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // Sent as a number: "12345" becomes 12345. A null or non-numeric account throws before
            // resourceId is added, so the body is then "{}".
            json.put("sdid", Long.parseLong(AccountUtils.getNumAccount()));
            json.put("resourceId", resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
