/*
 * Builds the JSON body for a feed request that lists posts near a location. The constructor fills
 * the inherited paging and per-post count fields with fixed values and stores the position.
 * getPath then writes those fields along with the position's longitude, latitude and radius.
 * Unlike the parent, the target id goes under "sdid", and neither the current account id nor
 * subType is sent.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.wine.modules.lbs.LocationInfo;

public class NearbyPostRequest extends PostListRequest {

    LocationInfo position;
    
    public NearbyPostRequest(String toSdid, long timestamp, int direction, LocationInfo position) {
        setUrl(UrlUtils.appendSdid("http://service.example/feed/list_near_post"));
        setContentType("application/octet-stream");
        this.timestamp = timestamp;
        this.direction = direction;
        this.likePerResource = 3;
        this.forwarderPerResource = 3;
        this.commentPerResource = 5;
        this.size = 20;
        
        this.toSdid = toSdid;
        // Must not be null: getPath reads its fields directly.
        this.position = position;
    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            // A null position throws NullPointerException here, which the JSONException handler
            // below does not catch.
            JSONObject positionJson = new JSONObject();
            positionJson.put("lng", position.longitude);
            positionJson.put("lat", position.latitude);
            positionJson.put("radius", position.radius);
            json.put("position", positionJson);
            
            // A null or empty target is left out of the body entirely.
            if (!TextUtils.isEmpty(toSdid)) {
                json.put("sdid", toSdid);
            }
            json.put("commentPerResource", commentPerResource);
            json.put("likePerResource", likePerResource);
            json.put("forwarderPerResource", forwarderPerResource);
            json.put("timestamp", timestamp);
            json.put("direction", direction);
            json.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
