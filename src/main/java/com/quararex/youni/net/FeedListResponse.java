package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.model.Attachment;
import com.quararex.youni.net.model.Comment;
import com.quararex.youni.net.model.Feed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedListResponse extends ApiMessage {
	
	private int resultCode;
	
	private List<Feed> feeds = new ArrayList<Feed>();
	
	public List<Feed> getFeeds() {
		return feeds;
	}

	public void parseResponse(String responseString) throws GroupChatException{
		try {
			responseString = stripControlChars(responseString);
			JSONObject jsonData = new JSONObject(responseString);
			resultCode = jsonData.getInt("resultCode");
			if(resultCode == 0){
				JSONArray feedsArray = jsonData.getJSONArray("feeds");
				//到达我的feed列表
				String myNode = jsonData.getString("node");
				int listSize = feedsArray.length();
					for(int i=0;i<listSize;i++){
						Feed feed = new Feed();
						JSONObject feedObject = null;
						// A missing field inside one feed is printed and the partly filled feed is
						// still added.
						try{
							feedObject = feedsArray.getJSONObject(i);
							feed.feedId = feedObject.getString("feedId");
							feed.timestamp = feedObject.getLong("timestamp");
							feed.content = feedObject.getString("content");
							//from
							feed.sender = myNode;
							
							JSONObject mmeObject = feedObject.getJSONObject("mme");
							//图片
							if(mmeObject != null){
								JSONArray attachmentArray = mmeObject.getJSONArray("images");
								int size = attachmentArray.length();
								for(int j = 0 ; j < size; j ++){
									JSONObject attachmentObject = attachmentArray.getJSONObject(j);
									Attachment attachment = new Attachment();
									attachment.url = attachmentObject.getString("shorturl");
									// The thumbnail URL is stored in the attachment's type field.
									attachment.type = attachmentObject.getString("thumburl");
									feed.attachments.add(attachment);
								}
							}
						} catch (Exception e){
							e.printStackTrace();
						} finally {
							if(feedObject != null){
								JSONArray commentArray = feedObject.getJSONArray("comments");
								int size = commentArray.length();
								for(int j = 0 ; j < size; j ++){
									JSONObject commentObject = commentArray.getJSONObject(j);
									Comment comment = new Comment();
									comment.commentId = commentObject.getString("commentId");
									comment.node = commentObject.getString("node");
									comment.type = commentObject.getInt("type");
									comment.timestamp = commentObject.getLong("timestamp");
									comment.content = commentObject.getString("content");
									comment.toNode = commentObject.getString("toNode");
									feed.comments.add(comment);
								}
							}
						}
						feeds.add(feed);
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new GroupChatException(e);
		}
	}

	/**
	 * @return the resultCode
	 */
	public int getResultCode() {
		return resultCode;
	}
	
}
