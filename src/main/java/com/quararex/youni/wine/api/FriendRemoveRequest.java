/*
 * Builds the JSON body for removing a friend. The account id and the target uid are sent as plain
 * fields, alongside a ticket derived from both ids and the current time.
 */
package com.quararex.youni.wine.api;

import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.DigestUtils;

import org.json.JSONObject;

public class FriendRemoveRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	private String sdid;
	private String uid;

	public FriendRemoveRequest(String sdid, String uid) {
		this.sdid = sdid;
		this.uid = uid;
		setUrl(UrlUtils.appendSdid("http://wine.y.sdo.com/uic/v2/friendships/remove.json"));
		setContentType("application/octet-stream");
	}

	@Override
	public String getPath() {
		// The ticket input is sdid, uid and the current time in milliseconds, joined by
		// underscores. It is DES-encrypted with the stored key and then encoded by DigestUtils,
		// and the timestamp makes each ticket different.
		final String params = sdid + "_" + uid + "_" + String.valueOf(System.currentTimeMillis());
		JSONObject json = new JSONObject();
		try {
			String desKey = SecurityManager.getStoredDes();
			byte[] desEncryptedParams = DesCipher.encryptBytes(desKey, params.getBytes());
			String ticket = DigestUtils.encode(desEncryptedParams);

			json.put("sdid", sdid);
			json.put("uid", uid);
			json.put("ticket", ticket);
		} catch (Exception e) {
			// If the key lookup or the encryption fails, the call throws rather than returning a
			// body without a ticket.
			throw new IllegalStateException("Unable to build friend remove request", e);
		}
		return json.toString();
	}
}
