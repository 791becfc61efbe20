package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a comment or like: the new comment's id and time, and the feed's counts in "post".
 */
public final class CommentResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int resultCode = -1;
	private String commentId;
	private long timestamp;
	private transient JSONObject post;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getCommentId() {
		return commentId;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	/** The feed's counts: commentCount, praiseCount, praised. */
	public final JSONObject getResponse() {
		return post;
	}

	public final int getCommentCount() {
		return post == null ? 0 : post.optInt("commentCount");
	}

	public final int getPraiseCount() {
		return post == null ? 0 : post.optInt("praiseCount");
	}

	public final boolean isPraised() {
		return post != null && post.optBoolean("praised");
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject o = new JSONObject(stripControlChars(response));
			resultCode = o.getInt("resultCode");
			if (resultCode == 0) {
				commentId = o.optString("commentId", null);
				timestamp = o.optLong("timestamp");
				post = o.optJSONObject("post");
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
