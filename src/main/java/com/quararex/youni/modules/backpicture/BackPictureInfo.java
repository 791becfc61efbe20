/*
 * Describes one background picture that comes from an app resource, a bundled asset or a server,
 * and saves it as a flat JSON string. fromJson reads back what toJson writes, and leaves any field
 * whose key is absent at its current value.
 */
package com.quararex.youni.modules.backpicture;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackPictureInfo {
	/**
	 * Saved by ordinal (SERVER is 3), so reordering these constants changes the meaning of JSON
	 * that is already stored.
	 */
	public enum ImageSource {
		UNKNOWN, RESOURCE, ASSET, SERVER
	}
	
	public ImageSource source = ImageSource.UNKNOWN;
	public int serverId = -1;
	public int serverStatus = -1;
	public int serverOrder = -1;
	public long serverTimestamp = -1;
	public String serverThumbUrl;
	public String serverOriginalUrl;
	public String localThumbPath;
	public String localOriginalPath;
	public int resourceThumbId = -1;
	public int resourceOriginalId = -1;
	public String assetThumbName;
	public String assetOriginalName;
	public int imageWidth = -1;
	public int imageHeight = -1;
	public int screenWidth = -1;
	public int screenHeight = -1;
	
	/**
	 * Resource and asset pictures count as available at once. Any other source, UNKNOWN included,
	 * needs a non-empty local thumbnail path that names an existing file.
	 */
	public final boolean isAvailable() {
		if (source == ImageSource.ASSET || source == ImageSource.RESOURCE)
			return true;
		return !TextUtils.isEmpty(localThumbPath)
				&& new File(localThumbPath).exists();
	}
	
	public final String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("source", source.ordinal());
			json.put("serverId", serverId);
			json.put("serverStatus", serverStatus);
			json.put("serverOrder", serverOrder);
			json.put("serverTimestamp", serverTimestamp);
			// JSONObject.put drops a key whose value is null, so fromJson keeps that field's
			// current value.
			json.put("serverThumbUrl", serverThumbUrl);
			json.put("serverOriginalUrl", serverOriginalUrl);
			json.put("localThumbPath", localThumbPath);
			json.put("localOriginalPath", localOriginalPath);
			json.put("resourceThumbId", resourceThumbId);
			json.put("resourceOriginalId", resourceOriginalId);
			// Asset names use the keys assetThumbId and assetOriginalId, and fromJson reads the
			// same keys.
			json.put("assetThumbId", assetThumbName);
			json.put("assetOriginalId", assetOriginalName);
			json.put("imageWidth", imageWidth);
			json.put("imageHeight", imageHeight);
			json.put("screenWidth", screenWidth);
			json.put("screenHeight", screenHeight);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	public final void fromJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			if (json.has("source"))
				source = ImageSource.values()[json.getInt("source")];
			if (json.has("serverId"))
				serverId = json.getInt("serverId");
			if (json.has("serverStatus"))
				serverStatus = json.getInt("serverStatus");
			if (json.has("serverOrder"))
				serverOrder = json.getInt("serverOrder");
			if (json.has("serverTimestamp"))
				serverTimestamp = json.getLong("serverTimestamp");
			if (json.has("serverThumbUrl"))
				serverThumbUrl = json.getString("serverThumbUrl");
			if (json.has("serverOriginalUrl"))
				serverOriginalUrl = json.getString("serverOriginalUrl");
			if (json.has("localThumbPath"))
				localThumbPath = json.getString("localThumbPath");
			if (json.has("localOriginalPath"))
				localOriginalPath = json.getString("localOriginalPath");
			if (json.has("resourceThumbId"))
				resourceThumbId = json.getInt("resourceThumbId");
			if (json.has("resourceOriginalId"))
				resourceOriginalId = json.getInt("resourceOriginalId");
			if (json.has("assetThumbId"))
				assetThumbName = json.getString("assetThumbId");
			if (json.has("assetOriginalId"))
				assetOriginalName = json.getString("assetOriginalId");
			if (json.has("imageWidth"))
				imageWidth = json.getInt("imageWidth");
			if (json.has("imageHeight"))
				imageHeight = json.getInt("imageHeight");
			if (json.has("screenWidth"))
				screenWidth = json.getInt("screenWidth");
			if (json.has("screenHeight"))
				screenHeight = json.getInt("screenHeight");
		} catch (JSONException e) {
			// A failure partway stops reading, so the fields read before the bad key keep their
			// new values.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final boolean equals(Object o) {
		// Each source compares a single key: two SERVER pictures with serverId 5 are equal even
		// when their paths differ. RESOURCE compares resourceOriginalId, and ASSET compares
		// assetOriginalName null-safely.
		if (o instanceof BackPictureInfo) {
			BackPictureInfo info = (BackPictureInfo) o;
			if (source == ImageSource.SERVER)
				return info.source == ImageSource.SERVER && info.serverId == serverId;
			else if (source == ImageSource.RESOURCE)
				return info.source == ImageSource.RESOURCE && info.resourceOriginalId == resourceOriginalId;
			else if (source == ImageSource.ASSET)
				return info.source == ImageSource.ASSET
						&& TextUtils.equals(info.assetOriginalName, assetOriginalName);
		}
		// UNKNOWN pictures and other objects fall back to identity.
		return super.equals(o);
	}
	
}
