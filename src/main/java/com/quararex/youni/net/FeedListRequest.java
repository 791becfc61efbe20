package com.quararex.youni.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the comments of the given feeds newer than a time.
 */
public final class FeedListRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private long timestamp;
	private final List<String> feedIds = new ArrayList<String>();

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final List<String> getFeedIds() {
		return feedIds;
	}

	public final String getPostBody() {
		StringBuilder q = new StringBuilder("t=").append(timestamp);
		for (String id : feedIds) {
			q.append("&feedId=").append(id);
		}
		return q.toString();
	}
}
