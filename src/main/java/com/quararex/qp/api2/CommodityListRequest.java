/*
 * Builds a POST request for the commodity feed list with a JSON object as its body. create fixes
 * the method, URL, content type and a page size of 30, and getPath turns the stored fields into
 * the body text.
 */
package com.quararex.qp.api2;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommodityListRequest extends BaseRequest {
	private static final long serialVersionUID = -8977389542914488759L;
	String[] resourceIds;
	long timestamp;
	int direction;
	int size;

	/**
	 * The asc argument is stored unchanged as direction, and ids may be null.
	 */
	public static CommodityListRequest create(String[] ids, long ts, int asc) {
		CommodityListRequest request = new CommodityListRequest();
		request.setMethod("POST");
		request.setUrl("http://api.example/feed/list_commodity");
		request.setContentType("application/octet-stream");
		request.timestamp = ts;
		request.direction = asc;
		request.size = 30;
		request.resourceIds = ids;
		return request;
	}

	@Override
	public final String getPath() {
		// request body

		JSONObject requestBody = new JSONObject();

		// A JSONException is only printed, so the text of whatever keys were added before it is
		// still returned.
		try {
			requestBody.put("sdid", AccountUtils.getNumAccount());

			// A null array leaves the key out, while an empty array is still sent as an empty
			// resourceIds list.
			if (this.resourceIds != null) {
				JSONArray array = new JSONArray();
				for (String id : this.resourceIds) {
					array.put(id);
				}
				requestBody.put("resourceIds", array);
			}

			requestBody.put("timestamp", this.timestamp);
			requestBody.put("direction", this.direction);
			requestBody.put("size", this.size);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return requestBody.toString();
	}

}
