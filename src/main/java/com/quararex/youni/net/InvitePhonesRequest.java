/*
 * Sends a POST whose URL carries the caller's own phone number and a type, and whose body lists
 * the phone numbers to invite. The URL is fixed in the constructor, so getPath returns null.
 * getBody builds a JSON object holding an invite_phone_list array and encrypts its UTF-8 bytes as
 * an octet-stream payload.
 */
package com.quararex.youni.net;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitePhonesRequest extends BaseRequest {

	/**
	 * Starts empty, so getBody without a prior setPhones sends {"invite_phone_list":[]}.
	 */
	private String[] phones = new String[0];

	/**
	 * The own phone is encrypted and Base64 encoded into the URL unescaped. Base64 '+', '/' and
	 * '=' pass through as they are.
	 */
	public InvitePhonesRequest(String type) {
		String phone = AccountUtils.getSelfPhoneNumber();
		try {
			phone = CryptoUtils.encodeBase64(CryptoUtils.encrypt(
					AppInfo.getAppLabel(AppContext.getInstance()),
					phone.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			// On failure, phone keeps its plain value and goes into the URL unencrypted.
			e.printStackTrace();
		}
		setUrl("http://invite.messenger.example/services/save?phone=" + phone + "&type="
				+ type);

		setContentType("application/octet-stream");
		setMethod("POST");
	}

	@Override
	public final String getPath() {
		return null;
	}

	public final void setPhones(String[] phones) {
		this.phones = phones;
	}

	@Override
	public final byte[] getBody() {
		JSONObject o = new JSONObject();
		try {
			JSONArray a = new JSONArray();
			// A null array passed to setPhones throws a NullPointerException here.
			for (String p : phones) {
				a.put(p);
			}
			o.put("invite_phone_list", a);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = o.toString();
		// The encrypted bytes are returned without Base64 encoding; if the UTF-8 conversion fails,
		// this stays null.
		byte[] encrypted = null;
		try {
			encrypted = CryptoUtils.encrypt(AppInfo.getAppLabel(AppContext.getInstance()), body.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encrypted;
	}
}
