/*
 * Asks the server whether a location circle falls within an area. The constructor stores the
 * account id, the location and a timestamp, and it fixes the endpoint and the octet-stream content
 * type; getPath then turns the stored values into the JSON body.
 */
package com.quararex.youni.wine.api;

import org.json.JSONObject;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.wine.modules.lbs.LocationInfo;

public class AreaCheckRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	private String sdid;
	private LocationInfo area;
	private long timestamp;

	public AreaCheckRequest(String sdid, LocationInfo area, long timestamp) {
		this.sdid = sdid;
		this.area = area;
		this.timestamp = timestamp;
		setUrl(UrlUtils.appendSdid("http://wine.y.sdo.com/feed/is_in_area"));
		setContentType("application/octet-stream");
	}

	@Override
	public String getPath() {
		JSONObject json = new JSONObject();
		try {
			json.put("sdid", sdid);
			
			// Longitude, latitude and radius are nested under "position" as "lng", "lat" and
			// "radius". If area is null, the catch block makes getPath return null instead of a
			// body.
			JSONObject position = new JSONObject();
			position.put("lng", area.longitude);
			position.put("lat", area.latitude);
			position.put("radius", area.radius);
			
			json.put("position", position);
			
			json.put("timestamp", timestamp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
}
