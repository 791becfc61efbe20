/*
 * Report request for a public chat room: the constructor sets the endpoint and an octet-stream
 * content type, and getPath serves the JSON body.
 */
package com.quararex.youni.modules.muc.api;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

/**
 * 公共聊天室举报的请求
 */
public class RoomReportRequest extends BaseRequest {

	/**
	 * 公共聊天室的JID
	 */
	private String roomJid;
	
	/**
	 * 举报信息
	 */
	private String reportText;
	
	public RoomReportRequest(String roomJid, String reportText) {
		super();
		this.roomJid = roomJid;
		this.reportText = reportText;
		
		this.setUrl("http://muc-api.example/groupchat/report");
		this.setContentType("application/octet-stream");
	}

	@Override
	public String getPath() {
		final JSONObject json = new JSONObject();
		// A failure is only printed; whatever keys were added are still returned, and a null value
		// leaves its key out.
		try {
			json.put("phone", ApiRequests.encodeParam(AccountUtils.getSelfPhoneNumber()));
			json.put("roomJID", roomJid);
			json.put("reportText", reportText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
