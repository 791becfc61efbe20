/*
 * Parses the reply to posting a feed. resultCode is always read, and on 0 the server timestamp and
 * the new feed id are stored. Malformed JSON or a missing key is logged and rethrown as
 * GroupChatException.
 */
package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表朋友圈服务的应答
 */
public final class FeedCreateResponse extends ApiMessage {
	private int resultCode;
	private long timestamp;
	private String feedId;
	
	public final long getTimestamp() {
		return timestamp;
	}

	public final String getFeedId() {
		return feedId;
	}

	@Override
	public final void parseResponse(String data) throws GroupChatException {
		try {
			String json = stripControlChars(data);
			JSONObject o = new JSONObject(json);
			resultCode = o.getInt("resultCode");
			// On a nonzero code, timestamp and feedId keep their previous values, which are 0 and
			// null on a fresh object.
			if(resultCode == 0){
				timestamp = o.getLong("timestamp");
				feedId = o.getString("feedId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new GroupChatException(e);
		}
	}

	public final int getResultCode(){
		return resultCode;
	}
}
