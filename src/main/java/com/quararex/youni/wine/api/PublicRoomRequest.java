/*
 * Sets up a GET request to the public-room query endpoint. Its query string carries the
 * URL-encoded own phone number, the given sdId, and fixed resource and version values.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

public class PublicRoomRequest extends BaseRequest {
	private String tag;
	private String sdId;

	public PublicRoomRequest(final String id) {
		this.tag = PublicRoomRequest.class.getSimpleName();
		this.sdId = id;
		this.method = "GET";
		this.setUrl("http://api.example/groupchat/queryPublicRoom");
	}

	@Override
	public final String getPath() {
		final StringBuilder buffer = new StringBuilder();
		// Only the phone number passes through encodeParam. sdId is appended exactly as given.
		buffer.append("requestPhone=")
				.append(ApiRequests.encodeParam(AccountUtils
						.getSelfPhoneNumber()));
		buffer.append("&sdId=").append(this.sdId);
		buffer.append("&resource=android");
		buffer.append("&version=1");
		return buffer.toString();
	}
}
