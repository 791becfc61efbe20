/*
 * Room search request sent as GET; getPath builds the query from the caller's encoded phone
 * number, fixed resource and version values and the room number, e.g.
 * phone=…&resource=android&version=1&roomNumber=….
 */
package com.quararex.youni.modules.muc.api;

import android.net.Uri;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

/**
 * 查找公共聊天室的请求
 */
public class RoomSearchRequest extends BaseRequest {

	/**
	 * 公共聊天室的编号
	 */
	private String roomNumber;
	
	
	public RoomSearchRequest(String roomNumber) {
		super();
		this.roomNumber = roomNumber;
		this.method = "GET";
		this.setUrl("http://muc-api.example/groupchat/roomSearch");
	}

	@Override
	public String getPath() {
		StringBuilder builder = new StringBuilder();
		builder.append("phone=").append(ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
		
		// resource and version are constants, the same in every search.
		builder.append("&resource=android");
		
		builder.append("&version=1");
		
		// Percent-encoded so reserved characters stay inside the value; '@' of a whole jid is kept.
		builder.append("&roomNumber=").append(Uri.encode(roomNumber, "@"));
		
		return builder.toString();
	}

}
