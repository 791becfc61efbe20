/*
 * Parses the mutual-friends reply. It checks errorCode instead of resultCode, keeps the raw body,
 * and reads mutual_friend and count only when errorCode is 0.
 */
package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class MutualFriendsResponse extends ApiMessage {

	private String rawJson;
	
	private int errorCode;
	private int mutualCount;
	private String mutualFriend;
	
	public final int getErrorCode() {
		return errorCode;
	}
	
	public final String getRawJson() {
		return rawJson;
	}
	
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			// The body is stored before parsing, so getRawJson returns it even when it is not
			// valid JSON.
			rawJson = response;
			JSONObject json = new JSONObject(response);
			errorCode = json.getInt("errorCode");
			if (errorCode == 0) {
				// Both values are read before either field is set, so a missing count leaves both
				// fields unchanged.
				String mutualFriend = json.getString("mutual_friend");
				int mutualFriendCount = json.getInt("count");
				this.mutualCount = mutualFriendCount;
				this.mutualFriend = mutualFriend;
			}
			
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}

	public final String getMutualFriend() {
		return mutualFriend;
	}

}
