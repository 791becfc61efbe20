/*
 * Builds the registration body: sdid, sex, and the nickname DES-encrypted with the stored key and
 * Base64-encoded.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;
import android.util.Base64;

import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

public class UserRegisterRequest extends BaseRequest {

	private String nick;
	
	private int sex;
	
	public UserRegisterRequest(String nick, int sex) {
		this.nick = nick;
		this.sex = sex;
		// Unlike UrlUtils.appendSdid, the sdid parameter is always appended, even when the account
		// id is empty.
		setUrl("http://wine.y.sdo.com/uic/user/register.json" + "?sdid=" + AccountUtils.getNumAccount());
		setContentType("application/octet-stream");
	}

	@Override
	public String getPath() {
		JSONObject json = new JSONObject();
		try {
			
			json.put("sdid", AccountUtils.getNumAccount());
			
			String desKey = SecurityManager.getStoredDes();
			
			// With no stored key, the "nick" key is left out entirely rather than sent
			// unencrypted.
			if (!TextUtils.isEmpty(desKey)) {
				byte[] nickBytes = nick.getBytes("utf-8");
				byte[] encryptedNickBytes = DesCipher.encryptBytes(desKey, nickBytes);
				// Base64.DEFAULT inserts line breaks into longer output and adds a trailing
				// newline.
				json.put("nick", Base64.encodeToString(encryptedNickBytes, Base64.DEFAULT));
			}
			
			json.put("sex", sex);
			
		} catch (Exception e) {
			// Errors are only printed. A failure during encryption returns a body with sdid but
			// without nick or sex.
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
