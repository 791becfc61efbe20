/*
 * Builds the request that deletes one comment from a resource. The constructor stores the caller's
 * account id, the resource id and the comment id, then sets the endpoint and content type. getPath
 * writes the three values into a JSON object.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;

public class RemoveCommentRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Taken from the caller, unlike RemoveResourceRequest, which reads the account at send time.
     */
    private String sdid;
    
    private String resourceId;
    
    private String commentId;
    
    public RemoveCommentRequest(String sdid, String resourceId, String commentId) {
        this.sdid = sdid;
        this.resourceId = resourceId;
        this.commentId = commentId;
        
        setUrl(UrlUtils.appendSdid("http://service.example/feed/remove_comment"));
        setContentType("application/octet-stream");
    }

    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", sdid);
            json.put("resourceId", resourceId);
            json.put("commentId", commentId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
