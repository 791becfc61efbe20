/*
 * Describes one top background from a resource, an asset or the server, using the fields that
 * match its source. Fields left at -1 or null are unset. toJson writes every field, with the
 * source as its ordinal. equals compares items by the key of their source.
 */
package com.quararex.youni.modules.topbackground;

import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopBackgroundItem {
	
	/**
	 * toJson stores the ordinal, so reordering these constants changes how saved items read back.
	 */
	public enum Source {
		UNKNOWN,
		RESOURCE,
		ASSET,
		SERVER
	}
	
	public Source source = Source.UNKNOWN;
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
	public String assetThumbId;
	public String assetOriginalId;
	
	public int imageWidth = -1;
	public int imageHeight = -1;
	public int screenWidth = -1;
	public int screenHeight = -1;
	
	/**
	 * 是否可用。
	 */
	public final boolean isAvailable() {
		if (source == Source.ASSET || source == Source.RESOURCE) { // resource、asset存在即合法，且不考虑status
			return true;
		}
		// Server and unknown items count as available only when the thumbnail file exists; the
		// original image is not checked.
		if (!TextUtils.isEmpty(this.localThumbPath)) {
			File localThumbFile = new File(this.localThumbPath);
			if (localThumbFile.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 把自己导出成可以读取的json字符串。
	 */
	public final String toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			// JSONObject.put with a null string value leaves that key out of the output.
			jsonObject.put("source", source.ordinal());
			jsonObject.put("serverId", serverId);
			jsonObject.put("serverStatus", serverStatus);
			jsonObject.put("serverOrder", serverOrder);
			jsonObject.put("serverTimestamp", serverTimestamp);
			jsonObject.put("serverThumbUrl", serverThumbUrl);
			jsonObject.put("serverOriginalUrl", serverOriginalUrl);
			jsonObject.put("localThumbPath", localThumbPath);
			jsonObject.put("localOriginalPath", localOriginalPath);
			jsonObject.put("resourceThumbId", resourceThumbId);
			jsonObject.put("resourceOriginalId", resourceOriginalId);
			jsonObject.put("assetThumbId", assetThumbId);
			jsonObject.put("assetOriginalId", assetOriginalId);
			jsonObject.put("imageWidth", imageWidth);
			jsonObject.put("imageHeight", imageHeight);
			jsonObject.put("screenWidth", screenWidth);
			jsonObject.put("screenHeight", screenHeight);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject.toString();
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof TopBackgroundItem) {
			TopBackgroundItem item = (TopBackgroundItem)obj;
			if (this.source == Source.SERVER) {
				return (item.source == Source.SERVER && item.serverId == serverId);
			}
			if (this.source == Source.RESOURCE) {
				return (item.source == Source.RESOURCE && item.resourceOriginalId == resourceOriginalId);
			}
			if (this.source == Source.ASSET) {
				return (item.source == Source.ASSET && TextUtils.equals(item.assetOriginalId, assetOriginalId));
			}
		}
		return super.equals(obj);
	}
}
