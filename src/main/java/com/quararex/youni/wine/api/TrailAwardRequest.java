/*
 * POSTs a task award as JSON holding taskId and content. The no-argument constructor sets the
 * endpoint, method and content type. The two-argument constructor chains to it first and then
 * fills the fields, so both leave the request set up the same way.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TrailAwardRequest extends BaseRequest {

    private static final long serialVersionUID = 5291458247501522313L;

    private String taskId;

    private String content;

    public TrailAwardRequest() {
        setUrl("http://task.y.sdo.com/task/post");
        setMethod("POST");
        setContentType("application/octet-stream");
    }

    public TrailAwardRequest(String taskId, String content) {
        this();
        this.taskId = taskId;
        this.content = content;
    }

    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try {
            // org.json drops keys whose value is null, so the no-argument form produces "{}".
            request.put("taskId", taskId);
            request.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TrailAwardReqMessage [");
        builder.append("taskId=");
        builder.append(taskId);
        builder.append(", content=");
        builder.append(content);
        builder.append("]");
        return builder.toString();
    }

}
