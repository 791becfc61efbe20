/*
 * Strips control characters from the reply, then reads resultCode. Only when resultCode is 0 does
 * it store the md5contacts string for getContactsMd5.
 */
package com.quararex.youni.net;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

/**
 * 获取用户:手机通讯录md5指纹的响应
 * 
 */
public final class ContactsMd5Response extends ApiMessage { 

	/** 通讯录md5指纹 */
	private String contactsMd5;

	/** resultCode */
	private int resultCode;

	/**
	 * 返回通讯录md5指纹
	 * @return 通讯录md5指纹
	 */
	public final String getContactsMd5() {
		return contactsMd5;
	}
	

	/** {@inheritDoc} */
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			String string = ApiMessage.stripControlChars(response);
			JSONObject json = new JSONObject(string);
			resultCode = json.getInt("resultCode");
			// On a nonzero code contactsMd5 is left untouched, which is null for a fresh object.
			if (resultCode == 0) {
				String contacts_md5 = json.getString("md5contacts");
				contactsMd5 = contacts_md5;
			}
			
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
