/*
 * Builds a query naming one feed, prefixed with a node that PhoneNumberNormalizer derives from the
 * user's own phone number.
 */
package com.quararex.youni.net;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.utils.AccountUtils;

public final class FeedIdRequest extends ApiMessage {
	private String feedId;

	@Override
	public final String buildQuery() {
		final String orignPhone = AccountUtils.getSelfPhoneNumber();
		final String node = PhoneNumberNormalizer.normalize(orignPhone, orignPhone);

		StringBuffer q = new StringBuffer();
		q.append("node=").append(node).append("&");
		// feedId is appended unencoded. If setFeedId was never called, the query ends in
		// "feedId=null".
		q.append("feedId=").append(feedId);
		
		return q.toString();
	}

	public final String getFeedId() {
		return feedId;
	}

	public final void setFeedId(String feedId) {
		this.feedId = feedId;
	}

}
