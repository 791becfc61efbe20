package com.quararex.youni.net.model;

/**
 * Plain holder for one feed comment, filled by FeedCommentsResponse from the response keys of the same
 * names.
 */
public final class Comment {
	public String commentId;
	public String node;
	public int type;
	public long timestamp;
	public String content;
	public String toNode;
}
