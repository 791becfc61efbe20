/*
 * Builds a POST request that reports a forwarded share for a reward: create stores the URL,
 * method, content type, ids, type and coordinates, and getPath returns them as one JSON string.
 */
package com.quararex.youni.modules.share;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardRewardRequest extends BaseRequest {
	private static final long serialVersionUID = -6307036874651323123L;

	private String sdid;
	private String resourceId;
	private int type;
	private String encodedSdid;
	private JSONObject position;

	
	public static ForwardRewardRequest create(String sdid, String resource, int type, double lng, double lat) {
		ForwardRewardRequest req = new ForwardRewardRequest();
		req.setUrl("http://feed.service.example/feed/forward_reward_to_ext");
		req.setMethod("POST");
		req.setContentType("application/octet-stream");
		
		req.sdid = sdid;
		req.type = type;
		req.resourceId = resource;
		req.encodedSdid = ApiRequests.encodeParam(sdid);
		
		// put(String, double) throws JSONException for NaN or infinite values, so position may end
		// up without one of its keys, and then getPath leaves it out.
		req.position = new JSONObject();
		try {
			req.position.put("lng", lng);
			req.position.put("lat", lat);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return req;
	}

	@Override
    public final String getPath() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sdid", sdid);
			jsonObject.put("resourceId", resourceId);
			jsonObject.put("type", type);
			// The JSON always carries version 2. Position is nested only when both coordinates
			// were stored, e.g. lng 116.4 and lat 39.9 give {"lng":116.4,"lat":39.9}.
			jsonObject.put("version", 2);
			
			if(position != null && position.has("lng") && position.has("lat")) {
				jsonObject.put("position", position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
    }
}
