/*
 * Parses a video upload reply. On resultCode 0 it reads the message, the image URL and the video
 * URL and logs both URLs through DebugLog; JSON errors become HttpException.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadResponse extends BaseResponse {
	private int resultCode = -1;
	// 结果消息
	private String resultMsg;
	private String imageUrl;
	private String videoUrl;

	@Override
	public void begin() {

	}

	@Override
	public void parseBody(String body) throws HttpException {
		try {
			JSONObject json = new JSONObject(stripControlChars(body));
			resultCode = json.getInt("resultCode");
			// For a nonzero code, the message and both URLs stay null and nothing is logged.
			if (resultCode == 0) {
				resultMsg = json.getString("resultMsg");
				imageUrl = json.getString("imageUrl");
				videoUrl = json.getString("videoUrl");
				String logMessage = "imageUrl=" + imageUrl + " videoUrl=" + videoUrl;
				DebugLog.log(logMessage);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			HttpException he = new HttpException(e);
			throw he;
		}

	}
}
