/*
 * Parses a recommendation reply into WineUser entries. Success here is statusCode 200, not
 * resultCode 0. Each element of "recommendUsers" holds a "target" object that builds the user and
 * a "friend" object whose fields are copied onto it. JSON errors become HttpException.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendUsersResponse extends BaseResponse {
	private ArrayList<WineUser> recommenders;
	private int statusCode;

	public RecommendUsersResponse() {
		this.statusCode = -1;
		this.recommenders = new ArrayList<WineUser>();
	}

	public final int getStatusCode() {
		return this.statusCode;
	}

	public final ArrayList<WineUser> getRecommenders() {
		return this.recommenders;
	}

	@Override
	public final void begin() {
	}

	@Override
	public final void parseBody(String rawbody) throws HttpException {
		try {
			rawbody = stripControlChars(rawbody);
			final JSONObject body = new JSONObject(rawbody);
			this.statusCode = body.getInt("statusCode");
			if (this.statusCode == 200) {
				final JSONArray recommendUsers = body
						.getJSONArray("recommendUsers");
				final int len = recommendUsers.length();
				for (int i = 0; i < len; ++i) {
					final JSONObject recommend = recommendUsers
							.getJSONObject(i);
					// getJSONObject throws when "target" or "friend" is missing, so one malformed
					// entry fails the whole parse instead of being skipped.
					final JSONObject obj = recommend.getJSONObject("target");
					final WineUser user = new WineUser(obj);
					final JSONObject temp = recommend.getJSONObject("friend");
					System.out.println("set mRecommenderName = "
							+ temp.optString("name"));
					// After construction, displayName and recommendReason are overwritten with the
					// friend's "name" and "sdid". optString gives an empty string for an absent
					// key.
					user.displayName = temp.optString("name");
					user.recommendReason = temp.optString("sdid");
					this.recommenders.add(user);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}
}
