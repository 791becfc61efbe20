/*
 * Asks to reissue the forward reward for one resource. The constructor fixes the endpoint, with
 * the account id in its query, and an octet-stream content type. getPath builds JSON holding sdid
 * and resourceId.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

public class ForwardRewardReissueRequest extends BaseRequest {

    private String resourceId;

    public ForwardRewardReissueRequest(String resourceId) {
        this.resourceId = resourceId;
        
        setUrl("http://wine.y.sdo.com/feed/reissue_forward_reward?sdid=" + AccountUtils.getNumAccount());
        setContentType("application/octet-stream");
    }

    @Override
    public final String getPath() {
        JSONObject request = new JSONObject();
        try { 
            request.put("sdid", AccountUtils.getNumAccount()); 
            // org.json drops a key when put is given null, so a null resourceId yields JSON with
            // sdid alone.
            request.put("resourceId", resourceId); 
        } catch (Exception e) { 
            e.printStackTrace();
        }
        return request.toString();
    }
}
