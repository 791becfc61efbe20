/*
 * Prepares a forward action. The constructor fixes a URL that carries the account id, and the
 * setters supply the resource, an optional position and the remaining reward price. getPath
 * assembles these with a fixed rewardForwardState of 1 and version of 2, and the setters may be
 * called in any order before it.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.lbs.LocationInfo;

public class ForwardRequest extends BaseRequest {
    
    private String resourceId;

    private LocationInfo position;

    /**
     * Sent even when never set, as 0.0.
     */
    private float restForwardRewardPrice = 0;
    
    public ForwardRequest() {
        // The account id is read once, when the request is constructed.
        setUrl("http://service.example/feed/forward?sdid=" + AccountUtils.getNumAccount());
        setContentType("application/octet-stream");
    }
    
    public final void setRestForwardRewardPrice(float restForwardRewardPrice) {
        this.restForwardRewardPrice = restForwardRewardPrice;
    }

    public final void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public final void setPosition(LocationInfo position) {
        this.position = position;
    }
    
    @Override
    public final String getPath() {
        JSONObject json = new JSONObject();
        JSONObject positionJson = new JSONObject();
        try {
            // The body reads the account again. If the account changed after construction, the URL
            // and the body carry different ids.
            json.put("sdid", AccountUtils.getNumAccount());
            json.put("resourceId", resourceId);
            json.put("rewardForwardState", 1);
            json.put("version", 2);
            json.put("restForwardRewardPrice", restForwardRewardPrice);
            // Without a position the "position" key is left out entirely. With one, lng and lat
            // are nested, e.g. {"lng":116.4,"lat":39.9}.
            if (position != null) {
                positionJson.put("lng", position.longitude);
                positionJson.put("lat", position.latitude);
                json.put("position", positionJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
