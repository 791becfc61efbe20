/*
 * Converts a media-list reply into ImageData and VideoData entries, chosen by each element's
 * "type". resultCode and resultMsg are read with opt accessors, so missing keys give 0 and an
 * empty string; a missing resultCode therefore counts as success.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.modules.publish.data.ImageData;
import com.quararex.youni.wine.modules.publish.data.MediaData;
import com.quararex.youni.wine.modules.publish.data.VideoData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListResponse extends BaseResponse {
    
	public int resultCode = -1;
	private String resultMsg;
	public ArrayList<MediaData> mediaList;

	public String getErrorMessage() {
		return resultMsg;
	}

	@Override
	public void begin() {
		
	}

	@Override
	public void parseBody(String body) throws HttpException {
		body = stripControlChars(body);
		JSONObject json;
		try {
			json = new JSONObject(body);
			resultCode = json.optInt("resultCode");
			resultMsg = json.optString("resultMsg");
			if (resultCode == 0) {
				// mediaList stays null when "result" is absent or the code is nonzero, and it is
				// empty when the array is empty.
				JSONArray resultArr = json.optJSONArray("result");
				
				if(resultArr != null) {
					int len = resultArr.length();
					mediaList = new ArrayList<MediaData>();
					for (int i=0; i<len; i++) {
						JSONObject imageInfo = resultArr.getJSONObject(i);
						String type = imageInfo.optString("type");
						// Elements of any other type are skipped, so the list can be shorter than
						// the array.
						if("image".equals(type)) {
							ImageData imageData = new ImageData();
							JSONObject imageDataJO = imageInfo.getJSONObject("data");
							// Image entries take both URLs and four dimensions, and any missing
							// number becomes 0.
							imageData.setRemoteUrls(imageDataJO.optString("imageUrl"), imageDataJO.optString("thumbUrl"));
							imageData.width = imageDataJO.optInt("width");
							imageData.height = imageDataJO.optInt("height");
							imageData.thumbWidth = imageDataJO.optInt("thumbWidth");
							imageData.thumbHeight = imageDataJO.optInt("thumbHeight");
							mediaList.add(imageData);
						} else if("video".equals(type)) {
							VideoData videoData = new VideoData();
							JSONObject videoDataJO = imageInfo.getJSONObject("data");
							// Video entries keep only the video URL and the image URL.
							videoData.setUploadPaths(videoDataJO.optString("videoUrl"), videoDataJO.optString("imageUrl"));
							mediaList.add(videoData);
						}
					}
				}
			} 
		} catch (JSONException e) {
			// A JSONException, such as an element that is not an object or one without "data",
			// ends the loop; entries already added stay in the list.
			e.printStackTrace();
		}
	}
}
