/*
 * Holds one feed, with comment and attachment lists that start empty rather than null.
 */
package com.quararex.youni.net.model;

import java.util.ArrayList;
import java.util.List;

public final class Feed {
	public String feedId;
	public long timestamp;
	public String content;
	public String sender;
	public List<Comment> comments = new ArrayList<Comment>();
	public List<Attachment> attachments = new ArrayList<Attachment>();
}
