/*
 * Turns a JSON reply into a list of WineUser objects, one per element of the friends array. The
 * constructor sets resultCode to -1 and creates both lists, so the getters return -1 and non-null
 * lists until parseBody reads a code. parseBody strips control characters, then reads resultCode;
 * a missing or non-integer resultCode, or a friends element that is not an object, becomes an
 * HttpException.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Friend list for resultCode 0. An absent "friends" array gives an empty list rather than an
 * error.
 */
public class FriendsResponse extends BaseResponse {
	private int resultCode;
	private ArrayList<WineUser> friends;
	/**
	 * Nothing in parseBody fills otherFriends or total, so they stay empty and 0.
	 */
	private ArrayList<WineUser> otherFriends;
	private int total;

	public FriendsResponse() {
		this.resultCode = -1;
		this.friends = new ArrayList<WineUser>();
		this.otherFriends = new ArrayList<WineUser>();
	}

	public final int getResultCode() {
		return this.resultCode;
	}

	public final ArrayList<WineUser> getFriends() {
		return this.friends;
	}

	public final ArrayList<WineUser> getOtherFriends() {
		return this.otherFriends;
	}

	public final int getTotal() {
		return this.total;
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
				// optJSONArray also gives null when friends holds a non-array value, and that case
				// is skipped like an absent key.
				final JSONArray array = body.optJSONArray("friends");
				if (array != null) {
					final int len = array.length();
					for (int i = 0; i < len; ++i) {
						final WineUser user = new WineUser(
								array.getJSONObject(i));
						// Users are appended in array order, so a second parseBody call on the
						// same instance adds to the list rather than replacing it.
						this.friends.add(user);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}
}
