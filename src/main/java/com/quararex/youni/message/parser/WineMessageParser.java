package com.quararex.youni.message.parser;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.ResourceDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a wine message body, the JSON that MediaFileUtils.buildFileJson writes
 * ({"filename", "type", "resource_id"}), and finds the resource it names in the local store.
 */
public final class WineMessageParser {

	public WineResource resource;

	/**
	 * The resource stays null when the body is no JSON, names no id, or the id is not stored.
	 * The sender is not needed to find a stored resource.
	 */
	public static WineMessageParser parse(Context context, String body, String sender) {
		WineMessageParser result = new WineMessageParser();
		try {
			String resourceId = new JSONObject(body).optString("resource_id");
			if (!TextUtils.isEmpty(resourceId)) {
				result.resource = ResourceDao.queryResource(context, resourceId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
