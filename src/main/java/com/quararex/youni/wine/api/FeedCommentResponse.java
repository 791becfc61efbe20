/*
 * Parses the reply to a feed comment. The body passes through the inherited stripControlChars and
 * is read with org.json. resultCode is always read, while the comment's id, timestamp, counters
 * and liked flag are read only when the code is 0.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedCommentResponse extends BaseResponse {

	/**
	 * Stays -1 until parseBody has read a resultCode, so -1 means nothing was parsed.
	 */
	private int resultCode = -1;
	private String commentId;
	private long timestamp;
	private int commentCount;
	private int likeCount;
	private int forwardCount;
	private boolean liked;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getCommentId() {
		return commentId;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String body) throws HttpException {
		try {
			body = stripControlChars(body);
			JSONObject resp = new JSONObject(body);
			resultCode = resp.getInt("resultCode");
			// Any non-zero code leaves the other fields at null, 0 or false. A success reply that
			// lacks any of these keys makes the getter throw, and that error is rethrown as
			// HttpException.
			if (resultCode == 0) {
				commentId = resp.getString("commentId");
				timestamp = resp.getLong("timestamp");
				commentCount = resp.getInt("commentCount");
				likeCount = resp.getInt("likeCount");
				forwardCount = resp.getInt("forwardCount");
				liked = resp.getBoolean("liked");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}
}
