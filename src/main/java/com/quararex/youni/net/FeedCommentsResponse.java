/*
 * Parses a feed-list response into Feed objects with their comments. Control runs through
 * parseResponse: strip control characters, read resultCode, and only when it is zero walk the
 * feeds array, filling each Feed's fields and then its Comment list. Feeds accumulate in the list
 * that getFeeds returns directly, so a second parse on the same object appends to the first
 * result.
 */
package com.quararex.youni.net;

import java.util.ArrayList;
import java.util.List;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.net.model.Comment;
import com.quararex.youni.net.model.Feed;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedCommentsResponse extends ApiMessage {
	private int resultCode;
	
	private List<Feed> feeds = new ArrayList<Feed>();
	
	public final List<Feed> getFeeds() {
		return feeds;
	}
	
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			String clean = stripControlChars(response);
			JSONObject object = new JSONObject(clean);
			resultCode = object.getInt("resultCode");
			if (resultCode == 0) {
				JSONArray feeds = object.getJSONArray("feeds");
				
				String selfNumber = AccountUtils.getSelfPhoneNumber();
				// Every feed's sender is set to this normalized own number, not to a value from
				// the response.
				String normalizedNumber = PhoneNumberNormalizer.normalize(selfNumber, selfNumber);
				
				for (int i = 0, size = feeds.length(); i < size; i++) {
					Feed feed = new Feed();
					JSONObject jo = null;
					
					// A failure while reading these fields is only logged, and the feed is still
					// added with whatever fields were already set.
					try {
						jo = feeds.getJSONObject(i);
						feed.feedId = jo.getString("feedId");
						feed.timestamp = jo.getLong("timestamp");
						feed.content = jo.getString("content");
						feed.sender = normalizedNumber;
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						// Comments are parsed whenever the feed object itself was read, even if a
						// field above failed; a JSONException here reaches the outer catch and
						// aborts the whole parse.
						if (jo != null) {
							JSONArray comments = jo.getJSONArray("comments");
							int cSize = comments.length();
							
							for (int commentIndex = 0; commentIndex < cSize; commentIndex++) {
								JSONObject co = comments.getJSONObject(commentIndex);
								Comment comment = new Comment();
								comment.commentId = co.getString("commentId");
								comment.node = co.getString("node");
								comment.type = co.getInt("type");
								comment.timestamp = co.getLong("timestamp");
								comment.content = co.getString("content");
								comment.toNode = co.getString("toNode");
								
								feed.comments.add(comment);
							}
						}
					}
					
					this.feeds.add(feed);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			throw new GroupChatException(e);
		}
	}

	public final int getResultCode() {
		return resultCode;
	}
}
