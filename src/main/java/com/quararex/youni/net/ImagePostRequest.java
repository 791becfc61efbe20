/*
 * Builds a query for posting text with images. It holds the user's node, the URL-encoded text, and
 * an optional mme parameter that carries the attachment list as encoded JSON.
 */
package com.quararex.youni.net;

import android.net.Uri;
import android.text.TextUtils;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.net.model.Attachment;
import com.quararex.youni.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImagePostRequest extends ApiMessage {
	private String mContent;
	private List<Attachment> mImages;
	
	public ImagePostRequest() {
		mImages = new ArrayList<Attachment>();
	}
	
	public final String getContent() {
		return mContent;
	}

	public final void setContent(String mContent) {
		this.mContent = mContent;
	}

	@Override
	public final String buildQuery() {
		final String orignPhone = AccountUtils.getSelfPhoneNumber();
		final String node = PhoneNumberNormalizer.normalize(orignPhone, orignPhone);
		
		// The query is a plain "key=value&" string; node is appended as is, while content and
		// mme are URL encoded.
		StringBuffer q = new StringBuffer();
		q.append("node=").append(node).append("&");
		q.append("content=").append(Uri.encode(mContent)).append("&");
		
		// mmeStr stays empty when there are no images, so mme is dropped and the query ends with
		// the "&" after content.
		String mmeStr = new String();
		JSONArray mImgJSONArray = new JSONArray();
		JSONObject object = new JSONObject();
		int count = mImages.size();
		// A JSONException ends the loop silently, leaving mmeStr at the last complete snapshot.
		try {
			// Each attachment becomes {"thumburl": type, "shorturl": url}. The wrapper object is
			// reserialized after every put, so mmeStr holds all images handled so far; with two
			// images it is {"images":[{...},{...}]}.
			for (int i = 0; i < count; i++) {
				JSONObject image = new JSONObject();
				Attachment att = mImages.get(i);
				image.put("thumburl", att.type);
				image.put("shorturl", att.url);
				mImgJSONArray.put(image);
				object.put("images", mImgJSONArray);
				mmeStr = object.toString();
			}
		} catch (JSONException e) {
		}

		if (!TextUtils.isEmpty(mmeStr)) {
			q.append("mme=").append(Uri.encode(mmeStr));
		}

		return q.toString();
	}

	/**
	 * Returns the live list, so images can be added to it directly before buildQuery.
	 */
	public final List<Attachment> getImages() {
		return mImages;
	}
	public final void setImages(List<Attachment> images) {
		this.mImages = images;
	}
}
