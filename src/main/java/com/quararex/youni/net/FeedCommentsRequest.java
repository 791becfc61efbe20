package com.quararex.youni.net;

import com.quararex.youni.modules.chat.PhoneNumberNormalizer;
import com.quararex.youni.utils.AccountUtils;

import java.util.List;

public final class FeedCommentsRequest extends ApiMessage{
	
	private List<String> feedIds;
	
	public void setFeedIds(List<String> feedIds) {
		this.feedIds = feedIds;
	}

	@Override
	public String buildQuery() {
		String myPhone = AccountUtils.getSelfPhoneNumber();
		String myNode = PhoneNumberNormalizer.normalize(myPhone,myPhone);		
		StringBuffer buffer = new StringBuffer();
		// The own number is normalized against itself so the node parameter matches the server's
		// form.
		buffer.append("node=").append(myNode);
		// A null feed list throws here; an empty list yields only the node parameter.
		for(String feedId : feedIds){
			buffer.append("&feedId=").append(feedId);
		}
		return buffer.toString();
	}
}
