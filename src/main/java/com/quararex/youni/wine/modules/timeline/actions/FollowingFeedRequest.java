/*
 * Builds a POST request for one page of the current account's following feed. create sets the page
 * size, per-resource limits and current account, and getPath returns those fields as a JSON
 * string. The sdid key is read from the account each time getPath runs, not stored in the request.
 */
package com.quararex.youni.wine.modules.timeline.actions;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFeedRequest extends BaseRequest{
    private static final long serialVersionUID = -8977389542914488759L;
	
    String toSdid;
	long timestamp;
	int direction;
	int size;
	int likesPerResource;
	int forwardsPerResource;
	int commentsPerResource;
	
	/**
	 * Builds a request for one page of 30 items, with at most 5 comments, 3 likes and 3 forwards
	 * per resource.
	 */
	public static FollowingFeedRequest create(long timestamp, int direction) {
		FollowingFeedRequest request = new FollowingFeedRequest();
		request.setMethod("POST");
		request.setUrl("http://feed-service.example/feed/list_following_commodity");
		request.setContentType("application/octet-stream");
		request.timestamp = timestamp;
		request.size = 30;
		request.direction = direction;
		// create always sets toSdid, so the null check in getPath only matters for instances built
		// some other way.
		request.toSdid = AccountUtils.getNumAccount();
		request.commentsPerResource = 5;
		request.likesPerResource = 3;
		request.forwardsPerResource = 3;
		return request;
	}
	@Override
	public final String getPath() {
		JSONObject ajsonobject = new JSONObject();
		try {		
			ajsonobject.put("sdid", AccountUtils.getNumAccount());
			if (toSdid != null)
				ajsonobject.put("toSdid", toSdid);
			ajsonobject.put("timestamp", timestamp);
			ajsonobject.put("direction", direction);
			ajsonobject.put("size", size);
			ajsonobject.put("commentPerResource", commentsPerResource);
			ajsonobject.put("likePerResource", likesPerResource);
			// The key spelling must match what the server expects, so it is kept as it stands.
			ajsonobject.put("forwordPerResource", forwardsPerResource);
		} catch (JSONException jsonexception) {
			jsonexception.printStackTrace();
		}
		return ajsonobject.toString();
	}
	
}
