/*
 * A serializable notice entry, plus a parser that builds an array of entries from the content
 * array of a JSON response.
 */
package com.quararex.qp.modules.notice;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeItem implements Serializable {
	public int index;
	public boolean showImage;
	public String message;

	public NoticeItem() {}

	private NoticeItem(int index, boolean showImage, String message){
		this.index = index;
		this.showImage = showImage;
		this.message = message;
	}
	
	public static NoticeItem[] parseList(JSONObject response) {
		// Returns null, not an empty array, when the response is null, when content is missing or
		// empty, or when any element is not an object; a missing field becomes 0, false or an
		// empty string.
		if(null != response){
			JSONArray listArry = response.optJSONArray("content");
			if(null != listArry&& listArry.length()>0){
				try{
					NoticeItem[] items = new NoticeItem[listArry.length()];
					for(int i=0;i<items.length;i++){
						JSONObject json = listArry.getJSONObject(i);
						items[i] = new NoticeItem(json.optInt("index"),json.optBoolean("showImage"),json.optString("message"));
					}
					return items;
				}catch(Exception ignored){}
			} 
		}
		return null;
	}

}
