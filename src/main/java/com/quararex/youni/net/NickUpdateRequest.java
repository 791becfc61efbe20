/*
 * Sends a nickname change, carrying nick and the account's sdid both as encoded query parameters
 * from getPath and as a JSON body from getBody.
 */
package com.quararex.youni.net;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;

public class NickUpdateRequest extends BaseRequest {
	private String nick;

	@Override
	public final String getPath() {
		StringBuffer q = new StringBuffer();
		q.append(encodeParam("nick", nick));
		q.append("&");
		q.append(encodeParam("sdid", AccountUtils.getNumAccount()));
		return q.toString();
	}

	@Override
	public final byte[] getBody() {
		byte[] body = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("sdid", AccountUtils.getNumAccount());
			obj.put("nick", nick);
			// getBytes() uses the platform default charset.
			body = obj.toString().getBytes();
		} catch (Exception e) {
			// Any failure is logged and a null body is returned.
			e.printStackTrace();
		}
		return body;
	}

}
