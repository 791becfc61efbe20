package com.quararex.youni.net;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.utils.AccountUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A comment (type 0) or a like (type 1) on a feed, optionally in reply to another user's node.
 */
public final class FeedCommentRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private String feedId;
	private String content;
	private String toNode;
	private int type;

	public final String getFeedId() {
		return feedId;
	}

	public final void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String getToNode() {
		return toNode;
	}

	public final void setToNode(String toNode) {
		this.toNode = toNode;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	@Override
	public final String buildQuery() {
		String myPhone = AccountUtils.getSelfPhoneNumber();
		StringBuilder q = new StringBuilder();
		q.append("node=").append(PhoneNumberNormalizer.normalize(myPhone, myPhone));
		q.append("&feedId=").append(feedId).append("&type=").append(type);
		try {
			if (content != null) {
				q.append("&content=").append(URLEncoder.encode(content, "utf-8"));
			}
			if (toNode != null) {
				q.append("&toNode=").append(URLEncoder.encode(toNode, "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return q.toString();
	}
}
