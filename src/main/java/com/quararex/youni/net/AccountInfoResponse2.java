/*
 * Parses an account-profile reply. resultCode is always read, and only when it is 0 are the
 * profile strings, the creation flag and the rank copied into fields for the getters. Any JSON
 * failure, including a missing required key, is rethrown as a GroupChatException.
 */
package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfoResponse2 extends ApiMessage {
	private static final long serialVersionUID = -2826678577665660631L;
	private int resultCode;
	private String nickname;
	private String signature;
	private String headImgUrl;
	private String ptAccount;
	private String numAccount;
	private String mobile;
	private String email;
	private String updateTime;
	private boolean created;
	private int rank;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String getSignature() {
		return signature;
	}

	public final String getHeadImgUrl() {
		return headImgUrl;
	}

	public final boolean isCreated() {
		return created;
	}

	public final int getRank() {
		return rank;
	}

	@Override
	public final void parseResponse(String jsonData) throws GroupChatException {
		try {
			String json = stripControlChars(jsonData);
			JSONObject o = new JSONObject(json);
			resultCode = o.getInt("resultCode");
            // A nonzero code leaves every profile field at its previous value, so callers should
            // check getResultCode before reading them.
            if (resultCode == 0) {
                ptAccount = o.getString("ptAccount");
                numAccount = o.getString("numAccount");
                mobile = o.getString("mobile");
                nickname = o.getString("nickname");
                signature = o.getString("signature");
                headImgUrl = o.getString("headImgUrl");
                email = o.getString("email");
                updateTime = o.getString("updateTime");
                // An absent isCreated reads as false instead of failing the parse.
                created = o.optBoolean("isCreated");
                // rank is optional. Without it the field keeps its prior value, which is 0 on a
                // fresh object.
                if(o.has("rank")){
                	rank = o.getInt("rank");
                }
            }
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}

}
