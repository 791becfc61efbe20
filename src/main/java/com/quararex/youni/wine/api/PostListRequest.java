/*
 * Describes paging requests for several post feeds and turns them into JSON bodies. Each static
 * factory starts from createBasePost, which sets POST, the content type and the default counts.
 * The factory then sets its endpoint URL and feed-specific fields such as target user, subType and
 * page size. getPath writes the current account id, the optional target and the per-post counts.
 * It then sends either an explicit list of resource ids or timestamp/direction/size paging.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

public class PostListRequest extends BaseRequest {

    /**
     * Page size: createBasePost uses 20, and the three user feeds lower it to 10.
     */
    int size;

    long timestamp;

    /**
     * createBasePost sets 0, and every factory then overwrites it with the caller's value.
     */
    int direction;

    String toSdid;

    /**
     * Always sent. It is 1 only for newUserSubTypePost and 0 for every other factory.
     */
    private int subType;
    
    /**
     * 每个resource的comment个数
     */
    int commentPerResource;

    /**
     * 每个resource的like个数
     */
    int likePerResource;

    /**
     * 每个resource的转发者个数
     */
    int forwarderPerResource;

    /**
     * When non-null, getPath sends these ids instead of timestamp, direction and size.
     */
    String[] resourceIds;
    
    /**
     * Following feed: no target user is set, so getPath leaves out "toSdid".
     */
    public static PostListRequest newFollowingPost(long timestamp, int direction) {
        PostListRequest request = createBasePost(timestamp);
        request.setUrl(UrlUtils.appendSdid("http://service.example/feed/list_following_post"));
        request.setContentType("application/octet-stream");
        request.direction = direction;
        request.likePerResource = 3;
        request.forwarderPerResource = 3;
        return request;
    }
    
    public static PostListRequest newFollowingOrgPost(long timestamp, int direction) {
        PostListRequest request = createBasePost(timestamp);
        request.setUrl(UrlUtils.appendSdid("http://service.example/feed/list_following_org_post"));
        request.setContentType("application/octet-stream");
        request.direction = direction;
        request.likePerResource = 3;
        request.forwarderPerResource = 3;
        return request;
    }
    
    /**
     * One user's posts: targets toSdid with subType 0 and a page of 10 instead of 20.
     */
    public static PostListRequest newUserPost(long timestamp, int direction, String toSdid) {
        PostListRequest request = createBasePost(timestamp);
        request.setUrl(UrlUtils.appendSdid("http://service.example/feed/list_user_post"));
        request.setContentType("application/octet-stream");
        request.direction = direction;
        request.toSdid = toSdid;
        request.subType = 0;
        request.size = 10;
        return request;
    }
    
    /**
     * Same endpoint and page size as newUserPost; only subType differs (1 instead of 0).
     */
    public static PostListRequest newUserSubTypePost(long timestamp, int direction, String toSdid) {
        PostListRequest request = createBasePost(timestamp);
        request.setUrl(UrlUtils.appendSdid("http://service.example/feed/list_user_post"));
        request.setContentType("application/octet-stream");
        request.direction = direction;
        request.toSdid = toSdid;
        request.subType = 1;
        request.size = 10;
        return request;
    }
    
    /**
     * Liked posts of a user; subType stays at its default 0.
     */
    public static PostListRequest newUserLikePost(long timestamp, int direction, String toSdid) {
        PostListRequest request = createBasePost(timestamp);
        request.setUrl(UrlUtils.appendSdid("http://service.example/feed/list_user_like"));
        request.setContentType("application/octet-stream");
        request.direction = direction;
        request.toSdid = toSdid;
        request.size = 10;
        return request;
    }
    
    /**
     * Shared defaults that each factory overrides only where its feed differs: 20 per page, 5
     * comments, 3 likes and 3 forwarders per post.
     */
    private static PostListRequest createBasePost(long timestamp) {
        PostListRequest request = new PostListRequest();
        request.setMethod("POST");
        request.setContentType("application/octet-stream");
        request.timestamp = timestamp;
        request.direction = 0;
        request.size = 20;
        request.commentPerResource = 5;
        request.likePerResource = 3;
        request.forwarderPerResource = 3;
        return request;
    }
    
    @Override
    public String getPath() {
        JSONObject json = new JSONObject();
        try {
            // The requester is always the logged-in account, while the user being viewed goes
            // under "toSdid".
            json.put("sdid", AccountUtils.getNumAccount());

            if (!TextUtils.isEmpty(toSdid)) {
                json.put("toSdid", toSdid);
            }
            json.put("commentPerResource", commentPerResource);
            json.put("likePerResource", likePerResource);
            json.put("forwarderPerResource", forwarderPerResource);
            json.put("subType", subType);
            
            // Example: ids {"a","b"} store the string ["a","b"] under "resourceIds", a JSON text
            // rather than a nested array, and omit paging fields.
            if (resourceIds != null) {
                int length = resourceIds.length;
                JSONArray array = new JSONArray();
                for (int i = 0; i < length; i++) {
                    array.put(resourceIds[i]);
                }
                json.put("resourceIds", array.toString());
            } else {
                json.put("timestamp", timestamp);
                json.put("direction", direction);
                json.put("size", size);
            }
        } catch (JSONException e) {
            // On failure the partly built object is still returned as the body.
            e.printStackTrace();
        }
        return json.toString();
    }
}
