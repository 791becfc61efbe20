package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.model.AppDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The friend list with its version; the entries come only with result code 0.
 */
public final class FriendListResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private int resultCode = -1;
	private String timeStamp;
	private List<AppDetail> friends = new ArrayList<AppDetail>();

	public final int getResultCode() {
		return resultCode;
	}

	public final String getTimeStamp() {
		return timeStamp;
	}

	public final List<AppDetail> getFriends() {
		return friends;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject o = new JSONObject(stripControlChars(response));
			resultCode = o.getInt("resultCode");
			timeStamp = o.optString("t", null);
			JSONArray list = o.optJSONArray("friends");
			if (resultCode == 0 && list != null) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject f = list.getJSONObject(i);
					AppDetail friend = new AppDetail();
					friend.setPackageName(f.optString("phone", null));
					friend.setTitle(f.optString("sid", null));
					friend.setAuthor(f.optString("name", null));
					friend.setVersion(f.optString("signature", null));
					friend.setIcon(f.optString("headImgUrl", null));
					friend.setSize(f.optLong("t"));
					friend.setStatus(f.optInt("status"));
					friends.add(friend);
				}
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
