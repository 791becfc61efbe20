/*
 * Requests stats for one user: getPath sends only the sdid as JSON, and toString gives a short
 * debug form. URL, POST and content type are set only by the no-argument constructor.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;

public class UserStatRequest extends BaseRequest {

    private static final long serialVersionUID = 5291458247501522313L;

    // /////////////////
    // request fields //
    // /////////////////
    private String sdid;

    public UserStatRequest() {
        setUrl("http://service.example/uic/user/stat.json");
        setMethod("POST");
        setContentType("application/octet-stream");
    }
    
    /**
     * Does not chain to this(), so URL, method and content type stay unset here.
     */
    public UserStatRequest(String sdid) {
        this.sdid = sdid;
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // A null sdid removes the key in org.json, giving the body "{}".
            json.put("sdid", sdid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label differs from the class name. For example, sdid "42" gives WineStatReqMessage
        // [sdid=42].
        builder.append("WineStatReqMessage [sdid=").append(sdid).append("]");
        return builder.toString();
    }
}
