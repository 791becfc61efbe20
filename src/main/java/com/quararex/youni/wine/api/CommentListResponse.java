/*
 * Turns a comment-list reply into WineComment objects. Only the first entry of "resourceComments"
 * is read, and its "comments" array is converted one element at a time.
 */
package com.quararex.youni.wine.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.wine.model.WineComment;

public class CommentListResponse extends BaseResponse {

	private int resultCode = -1;
	public ArrayList<WineComment> comments;


	@Override
	public void begin() {

	}

	@Override
	public void parseBody(String body) throws HttpException {
		try {
			JSONObject json = new JSONObject(body);
			resultCode = json.getInt("resultCode");
			// The list is created only when resultCode is 0. It stays null for any other code or
			// an earlier parse failure, and it stays empty when resourceComments has no entries.
			if (resultCode == 0) {
				comments = new ArrayList<WineComment>();
				JSONArray resourceCommentsArray = json.getJSONArray("resourceComments");
				if (resourceCommentsArray.length() == 0)
					return;

				JSONArray commentsArray = resourceCommentsArray.getJSONObject(0).getJSONArray("comments");
				int count = commentsArray.length();
				// A JSONException partway through the loop keeps the comments already added in the
				// list.
				for (int i = 0; i < count; i++) {
					JSONObject commentObj = commentsArray.getJSONObject(i);
					WineComment wineComment = new WineComment(commentObj);
					comments.add(wineComment);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
