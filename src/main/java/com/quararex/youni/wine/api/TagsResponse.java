/*
 * Parses a tag list reply into name/icon pairs, held as StringPair first and second. Control
 * characters are stripped before parsing. The list is filled only when resultCode is 0, and JSON
 * errors are rethrown as HttpException.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.StringPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsResponse extends BaseResponse {
	private int resultCode;
	private ArrayList<StringPair> tags;

	public TagsResponse() {
		// -1 means no code has been parsed yet.
		this.resultCode = -1;
		this.tags = new ArrayList<StringPair>();
	}

	@Override
	public final void parseBody(String rawbody) throws HttpException {
		try {
			rawbody = stripControlChars(rawbody);
			final JSONObject body = new JSONObject(rawbody);
			this.resultCode = body.getInt("resultCode");
			if (this.resultCode == 0) {
				// optJSONArray gives null when "tags" is absent, and the list is then
				// left empty.
				final JSONArray array = body.optJSONArray("tags");
				for (int len = array == null ? 0 : array.length(), i = 0; i < len; ++i) {
					final StringPair sp = new StringPair();
					final JSONObject obj = array.getJSONObject(i);
					// getString throws when "name" or "icon" is absent, which turns the whole
					// reply into an HttpException. Pairs added before that element remain in the
					// list.
					sp.first = obj.getString("name");
					sp.second = obj.getString("icon");
					this.tags.add(sp);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new HttpException(e);
		}
	}

	@Override
	public final void begin() {
	}
}
