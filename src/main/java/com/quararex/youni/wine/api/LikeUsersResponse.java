/*
 * Parses a reply listing users who liked something into WineUser entries and a timestamp. After
 * control characters are stripped, resultCode is read, and the "likeUsers" array is walked only
 * when that code is 0. JSON failures surface as HttpException, and the getters expose the outcome.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeUsersResponse extends BaseResponse {
	private int resultCode;
	private ArrayList<WineUser> likeUsers;
	private long timestamp;

	public LikeUsersResponse() {
		// -1 marks a code not yet parsed, distinct from success 0.
		this.resultCode = -1;
		this.likeUsers = new ArrayList<WineUser>();
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	public final ArrayList<WineUser> getLikeUsers() {
		return this.likeUsers;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String rawbody) throws HttpException {
		try {
			rawbody = stripControlChars(rawbody);
			final JSONObject body = new JSONObject(rawbody);
			this.resultCode = body.getInt("resultCode");
			if (this.resultCode == 0) {
				final JSONArray array = body.getJSONArray("likeUsers");
				final int len = array.length();
				for (int i = 0; i < len; ++i) {
					final JSONObject obj = array.getJSONObject(i);
					final WineUser user = new WineUser(obj);
					this.likeUsers.add(user);
					// Each iteration replaces the timestamp, so the last element wins. A missing
					// key yields 0 through optLong, and a negative value is reset to 0.
					this.timestamp = obj.optLong("timestamp");
					if (this.timestamp < 0L) {
						this.timestamp = 0L;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}
}
