/*
 * Sends a text post. The constructor sets the endpoint with the account id in its query and an
 * octet-stream content type. getPath returns the JSON produced by PublishData.toJson.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.publish.data.PublishData;

import org.json.JSONException;

public class PostTextRequest extends BaseRequest {

    private PublishData publishData;

    public PostTextRequest(PublishData publishData) {
        setUrl("http://wine.y.sdo.com/feed/postText?sdid=" + AccountUtils.getNumAccount());
        setContentType("application/octet-stream");
        this.publishData = publishData;
    }

    @Override
    public final String getPath() {
        String data;
        try {
            data = publishData.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            // A toJson failure is printed and turned into an empty string.
            data = "";
        }
        return data;
    }
}
