package com.quararex.youni.news.channel;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.ApiMessage;
import com.quararex.youni.news.paper.cache.ChannelInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the channel list reply. The list is replaced only when resultCode is 0.
 */
public final class ChannelListResponse extends ApiMessage {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until a reply with a resultCode has been parsed.
	 */
	int resultCode = -1;
    private ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();

    @Override
    public final void parseResponse(String response) throws GroupChatException {
        try {
            String jsonStr = stripControlChars(response);
            JSONObject json = new JSONObject(jsonStr);
            resultCode = json.getInt("resultCode");
            // Channels are collected into a new list so that a JSONException partway through
            // leaves the previous list unchanged.
            ArrayList<ChannelInfo> newChannels = new ArrayList<ChannelInfo>();
            if (resultCode == 0) {
            	JSONArray channelArray = json.getJSONArray("channels");
            	int n = channelArray.length();
            	for(int i=0; i<n; i++)
            	{
            		ChannelInfo channel = new ChannelInfo();
            		
            		JSONObject result = channelArray.getJSONObject(i);
            		// The server's channel id is the channel's source type; its channel id is the
            		// local paper row.
            		channel.setSourceType(result.getInt("channelId"));
                    channel.setTitle(result.getString("channelTitle"));
                    channel.setPackageUrl(result.getString("channelDesc"));
                    channel.setLink(result.getString("resourceUrl"));
                    channel.setDate(result.getLong("updateTime"));
                    // The key is spelled "isSubscibe", which has to match the reply exactly.
                    // Pinned 0 is the subscribed state (the paper screen offers to cancel it).
                    channel.setPinned(result.getInt("isSubscibe") == 1 ? 0 : 1);
                    // optInt gives 0 when "input" is absent, while the other fields are required
                    // and throw. A locked channel takes input.
                    channel.setLocked(result.optInt("input"));
                    newChannels.add(channel);
            	}
                // Clearing mutates the old list, so any caller still holding it from getChannels
                // sees it empty.
                channels.clear();
                channels = newChannels;
            }
        } catch (JSONException e) {
            throw new GroupChatException(e);
        }
    }

    public final ArrayList<ChannelInfo> getChannels() {
        return channels;
    }

    public final int getResultCode() {
        return resultCode;
    }
}
