package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommentCountResponse extends ApiMessage {
	int resultCode;
	JSONArray commentCounts;
	
	public JSONArray getCommentCounts() {
		return commentCounts;
	}

	@Override
	public void parseResponse(String responseString) throws GroupChatException {
		// Control characters are stripped first so the JSON parser accepts the body.
		responseString = stripControlChars(responseString);
		try {
			JSONObject jsonResult = new JSONObject(responseString);
			resultCode = jsonResult.getInt("resultCode");
			// On a nonzero code commentCounts stays null, and a parse failure is only printed, not
			// thrown.
			if(resultCode == 0){
				commentCounts = jsonResult.getJSONArray("commentCounts");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
