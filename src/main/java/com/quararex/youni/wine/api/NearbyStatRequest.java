/*
 * Builds a nearby-statistics query from an account id, a location with a radius, and a timestamp,
 * nested as {"sdid":…,"position":{"lng","lat","radius"},"timestamp":…}.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.wine.modules.lbs.LocationInfo;

public class NearbyStatRequest extends BaseRequest {

    // /////////////////
    // request fields //
    // /////////////////
    private long timestamp;

    private String sdid;
    
    private LocationInfo position;
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        try {
            json.put("sdid", sdid);
            
            JSONObject pos = new JSONObject();
            pos.put("lng", position.longitude);
            pos.put("lat", position.latitude);
            pos.put("radius", position.radius);
            
            json.put("position", pos);
            json.put("timestamp", timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            // Catching Exception also covers a null position, whose field access throws
            // NullPointerException. In that case getPath returns null instead of a partial body.
            return null;
        }
        return json.toString();
    }
}
