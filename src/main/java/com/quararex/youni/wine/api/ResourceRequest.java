/*
 * Builds JSON that names a resource for the current account, with sdid written as a JSON number
 * rather than a string.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

public class ResourceRequest extends BaseRequest {
    private static final long serialVersionUID = -1303618857817781784L;
    
    private String resourceId;
    
    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try {
            // A non-numeric account id makes parseLong throw before anything is put, so the result
            // is "{}".
            request.put("sdid", Long.parseLong(AccountUtils.getNumAccount()));
            request.put("resourceId", resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request.toString();
    }
}
