/*
 * Requests full details for a set of resources. The two factories differ only in timelineType, and
 * both fix the URL, the content type and the per-resource limits. getPath writes the current
 * account, those limits, timelineType and, when ids are given, the ids as a nested JSON array. The
 * fields are package-visible, so code in this package may still change them after a factory
 * returns.
 */
package com.quararex.youni.wine.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class ResourceDetailRequest extends BaseRequest {
    
    private static final long serialVersionUID = -4426513282815807903L;

    String[] resourceIds;
    
    /**
     * newResourceDetail leaves this at 0, and the 0 is still written to the body rather than left
     * out.
     */
    int timelineType = 0;
    
    int commentPerResource;
    
    int likePerResource;
    
    int forwarderPerResource;
    
    /**
     * Defaults ask the server for at most 5 comments, 3 likers and 3 forwarders per resource;
     * timelineType stays 0.
     */
    public static ResourceDetailRequest newResourceDetail(String[] resourceIds) {
        ResourceDetailRequest request = new ResourceDetailRequest();
        // The URL is used as given, with no appendSdid call, so the account reaches the server
        // only in the body.
        request.setUrl("http://service.example/feed/list_resource_detail");
        request.setContentType("application/octet-stream");
        request.commentPerResource = 5;
        request.likePerResource = 3;
        request.forwarderPerResource = 3;
        request.resourceIds = resourceIds;
        return request;
    }
    
    /**
     * Same as newResourceDetail but also sets timelineType, which getPath always sends.
     */
    public static ResourceDetailRequest newResourceDetailWithType(String[] resourceIds, int timelineType) {
        ResourceDetailRequest request = new ResourceDetailRequest();
        request.setUrl("http://service.example/feed/list_resource_detail");
        request.setContentType("application/octet-stream");
        request.commentPerResource = 5;
        request.likePerResource = 3;
        request.forwarderPerResource = 3;
        request.resourceIds = resourceIds;
        request.timelineType = timelineType;
        return request;
    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", AccountUtils.getNumAccount());
            json.put("commentPerResource", commentPerResource);
            json.put("likePerResource", likePerResource);
            json.put("forwarderPerResource", forwarderPerResource); 
            json.put("timelineType", timelineType);

            // A null array leaves "resourceIds" out, and an empty one sends []. For {"a","b"} the
            // body gets "resourceIds":["a","b"] as a real array, not a string.
            if (resourceIds != null) {
                final JSONArray allResourceIds = new JSONArray();
                final int length = resourceIds.length;
                for (int i = 0; i < length; i++) {
                    allResourceIds.put(resourceIds[i]);
                }
                
                json.put("resourceIds", allResourceIds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
