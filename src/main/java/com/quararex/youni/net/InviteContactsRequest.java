/*
 * Builds the request path for inviting contacts. The user's own phone and the comma-joined invitee
 * list are each encrypted with a key from AppInfo.getAppLabel, Base64-encoded, and then passed
 * through encodeParam as two parameters.
 */
package com.quararex.youni.net;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class InviteContactsRequest extends BaseRequest {
	private List<String> phoneList;

	public InviteContactsRequest(List<String> phoneList) {
		this.phoneList = phoneList;
	}

	@Override
	public final String getPath() {
		String phone = AccountUtils.getSelfPhoneNumber();
		StringBuilder sb = new StringBuilder();
		// UTF-8 is required on every Java platform, so the UnsupportedEncodingException branch is
		// not reached in practice.
		try {
			sb.append(encodeParam(
					"phone",
					CryptoUtils.encodeBase64(CryptoUtils.encrypt(
							AppInfo.getAppLabel(AppContext.getInstance()),
							phone.getBytes("utf-8")))));
			sb.append("&");
			sb.append(encodeParam("invite_phone_list", encodePhoneList()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private String encodePhoneList() {
		// A null phoneList leaves body null, which is handed to encodeParam as the
		// invite_phone_list value.
		String body = null;
		if (phoneList != null) {
			StringBuilder sb = new StringBuilder();
			// Joins without a trailing separator: ["111","222"] becomes "111,222" before
			// encryption.
			for (int i = 0, size = phoneList.size(); i < size; i++) {
				String phone = phoneList.get(i);
				if (i != 0) {
					sb.append(",");
				}
				sb.append(phone);
			}
			try {
				body = CryptoUtils.encodeBase64(CryptoUtils.encrypt(
						AppInfo.getAppLabel(AppContext.getInstance()),
						sb.toString().getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return body;
	}

}
