/*
 * Builds a comment request for a feed item. Callers fill the fields through setters, the
 * constructor points the request at the comment endpoint with the current account id in the query,
 * and getPath returns every field plus that account id as a JSON string.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

public class FeedCommentRequest extends BaseRequest {
    private String resourceId;
    private long timelineSdid;
    private int type;
    private long toSdid;
    private String content;
    private String parameter;

    /**
     * Serialized under the JSON key "contentType"; it is separate from the HTTP content type set
     * in the constructor.
     */
    private int contentType2;

    /**
     * Returns the value it stores so the call can be chained into an expression.
     */
    public final int setCommentContentType(int contentType) {
        this.contentType2 = contentType;
        return contentType;
    }

    public final String getResourceId() {
        return resourceId;
    }

    public final void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public final long getToSdid() {
        return toSdid;
    }

    public final void setToSdid(long toSdid) {
        this.toSdid = toSdid;
    }

    public final void setTimelineSdid(long timelineSdid) {
        this.timelineSdid = timelineSdid;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getParameter() {
        return parameter;
    }

    public final String setParameter(String parameter) {
        this.parameter = parameter;
        return parameter;
    }

    public final String getContent() {
        return content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public FeedCommentRequest() {
        setUrl("http://wine.y.sdo.com/feed/comment?sdid=" + AccountUtils.getNumAccount());
        setContentType("application/octet-stream");
    }

    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try {
            // Long.parseLong throws if the account id is not numeric; because this is the first
            // put, the catch then leaves the object empty and getPath returns "{}".
            request.put("sdid", Long.parseLong(AccountUtils.getNumAccount()));
            request.put("timelineSdid", timelineSdid);
            // With the org.json API, a null value omits the key instead of writing null.
            request.put("content", content);
            request.put("type", type);
            request.put("toSdid", toSdid);
            request.put("resourceId", resourceId);
            request.put("parameter", parameter);
            request.put("contentType", contentType2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request.toString();
    }
}
