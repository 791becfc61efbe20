/*
 * Builds the POST request that pages through the current account's purchases. create fixes the
 * method, content type, URL and a page size of 30. getPath serializes the query as a JSON string
 * carrying the account number as both sdid and toSdid, plus timestamp, direction and size. A
 * JSONException while building is printed, and any fields already put are still sent.
 */
package com.quararex.qp.modules.transaction;

import android.content.Context;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.userlist.WineResourceLoverListFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseListRequest extends BaseRequest {

	private static final long	serialVersionUID	= 1L;
	
	int direction;
	long timestamp;
	int pageSize;
	
	public final static PurchaseListRequest create(Context context, long timestamp, int direction) {

		PurchaseListRequest request = new PurchaseListRequest();
		request.setMethod("POST");
		request.setContentType("application/octet-stream");
		request.setUrl(WineResourceLoverListFragment.identity("http://feeds.example/feed/list_user_purchase"));

		request.timestamp = timestamp;
		request.pageSize = 30;
		request.direction = direction;

		return request;
	}
	@Override
     public final String getPath() {
		JSONObject object = new JSONObject();
		
		try {
			object.put("sdid", AccountUtils.getNumAccount());
			object.put("toSdid", AccountUtils.getNumAccount());
			object.put("timestamp", timestamp);
			object.put("direction", direction);
			object.put("size", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();

	}

}
