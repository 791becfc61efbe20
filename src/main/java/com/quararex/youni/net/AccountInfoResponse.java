package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.model.AppDetail;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfoResponse extends ApiMessage {

	private int resultCode;
	private AppDetail account = new AppDetail();

	public int getResultCode() {
		return resultCode;
	}

	public AppDetail getAccount() {
		return account;
	}

	public void parseResponse(String responseString) throws GroupChatException {
		JSONObject jsonData;
		try {
			responseString = stripControlChars(responseString);
			jsonData = new JSONObject(responseString);
			resultCode = jsonData.getInt("resultCode");
			// Server fields map onto AppDetail setters under other names, for example mobile goes
			// into packageName and rank into status.
			if (resultCode == 0) {
				account.setTitle(jsonData.optString("numAccount"));
				account.setAuthor(jsonData.optString("nickname"));
				account.setVersion(jsonData.optString("signature"));
				account.setIcon(jsonData.optString("headImgUrl"));
				account.setPackageName(jsonData.optString("mobile"));
				account.setDescription(jsonData.optString("email"));
				account.setSize(jsonData.optLong("updateTime"));
				account.setUrl(jsonData.optString("nick"));
				// installed is set only when "act" is present, and it is true only for the string
				// "1".
				if (jsonData.has("act"))
					account.setInstalled("1".equals(jsonData.optString("act")));
				if (jsonData.has("rank")){
					account.setStatus(jsonData.getInt("rank")); 
				}
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
