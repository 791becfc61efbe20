/*
 * Builds a paged resource-list query. create sets POST, the endpoint, the octet-stream type and a
 * fixed page size of 20, and getPath turns the fields into JSON with the single resourceId wrapped
 * in an array.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListRequest extends BaseRequest {

	private static final long serialVersionUID = -4426577082815693903L;

	/**
	 * These package-private fields are set only by create.
	 */
	String resourceId;

	long timestamp;

	int direction;

	int size;

	int contentType3;

	/**
	 * Build instances through this factory; the implicit no-argument constructor sets neither the
	 * method, the URL nor any field.
	 */
	public static ResourceListRequest create(String resourceId, long timestamp, int direction, int contentType3) {
		ResourceListRequest request = new ResourceListRequest();
		request.setMethod("POST");
		request.setUrl(UrlUtils.appendSdid("http://wine.y.sdo.com/feed/list_resource"));
		request.setContentType("application/octet-stream");

		request.resourceId = resourceId;
		request.timestamp = timestamp;
		request.direction = direction;
		request.size = 20;
		request.contentType3 = contentType3;
		return request;
	}

	@Override
	public String getPath() {
		JSONObject json = new JSONObject();
		try {
			json.put("sdid", AccountUtils.getNumAccount());
			JSONArray array = new JSONArray();
			array.put(resourceId);
			// The one id is sent as a one-element array under "resourceIds".
			json.put("resourceIds", array);
			json.put("direction", direction);
			json.put("timestamp", timestamp);
			json.put("size", size);
			// contentType3 is sent under the key "contentType".
			json.put("contentType", contentType3);
		} catch (JSONException e) {
			// A JSONException is only printed, and the body then holds only the keys put before
			// it.
			e.printStackTrace();
		}

		return json.toString();
	}
}
