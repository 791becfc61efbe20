package com.quararex.youni.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A card exchange request to a phone number, with a text; or an answer to one, by its id.
 */
public final class SmsRequest extends ApiMessage {
	private static final long serialVersionUID = 1L;
	private String phoneNumber;
	private String text;
	private String feedId;

	public final void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final String getFeedId() {
		return feedId;
	}

	public final void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public final String getPostBody() {
		StringBuilder q = new StringBuilder();
		try {
			if (phoneNumber != null) {
				q.append("phone=").append(URLEncoder.encode(phoneNumber, "utf-8"));
			}
			if (text != null) {
				q.append(q.length() > 0 ? "&" : "").append("text=").append(URLEncoder.encode(text, "utf-8"));
			}
			if (feedId != null) {
				q.append(q.length() > 0 ? "&" : "").append("id=").append(URLEncoder.encode(feedId, "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return q.length() == 0 ? null : q.toString();
	}
}
