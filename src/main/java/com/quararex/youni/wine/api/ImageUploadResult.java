/*
 * Parses an image upload reply and exposes each value through a getter. On resultCode 0 it fills
 * the message, the image and thumbnail URLs and their sizes; for any other code only resultCode
 * changes and the rest keep their defaults.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadResult extends BaseResponse {
	private int resultCode = -1;
	// 结果消息
	private String resultMsg;
	private String imageUrl;
	private String thumbUrl;
	private int width;
	private int height;
	private int thumbWidth;
	private int thumbHeight;
	
	public int getResultCode() {
		return resultCode;
	}
	/**
	 * Returns resultMsg, which is read only when resultCode is 0, so it is null for an error code.
	 */
	public String getErrorMessage() {
		return resultMsg;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getThumbWidth() {
		return thumbWidth;
	}
	public int getThumbHeight() {
		return thumbHeight;
	}
	@Override
	public void begin() {
		
	}
	@Override
	public void parseBody(String body) throws HttpException {
		String respContent = null;

		try {
			// respContent用于记录read回来的内容
			respContent = body;

			System.out.println("respContent=" + respContent);
			JSONObject json = new JSONObject(stripControlChars(respContent));
			resultCode = json.getInt("resultCode");
			// All seven keys must be present on success. Missing any one of them throws a
			// JSONException and fails the whole parse.
			if (resultCode == 0) {
				resultMsg = json.getString("resultMsg");
				imageUrl = json.getString("imageUrl");
				thumbUrl = json.getString("thumbUrl");
				width = json.getInt("width");
				height = json.getInt("height");
				thumbWidth = json.getInt("thumbWidth");
				thumbHeight = json.getInt("thumbHeight");
			}

		} catch (JSONException e) {
			// The JSONException is printed and rethrown as HttpException, so the caller never gets
			// a half-filled result without also getting an error.
			e.printStackTrace();
			HttpException he = new HttpException(e);
			throw he;
		}

	}
}
