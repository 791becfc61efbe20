/*
 * HTTP request whose URL carries the sdid as a query parameter, plus a token for one host, and
 * whose body is the given JSON string sent as UTF-8 application/json. createErrorResult wraps an
 * error status in a JsonResult.
 */
package com.quararex.qp.api.reward;

import android.text.TextUtils;

import com.quararex.qp.api.http.HttpRequest;
import com.quararex.qp.api.http.HttpResult;
import com.quararex.qp.api.http.JsonResult;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DigestUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public final class SdidRequest extends HttpRequest{

	private String sdid;
	private String body;
	private String baseUrl;

	public SdidRequest(String sdid, String body, String baseUrl, String method) {
		this.sdid = sdid;
		this.body = body;
		this.baseUrl = baseUrl;
		this.method = method;
	}

	@Override
	public final String getUrl() {
		// A base URL u and sdid 7 give u?sdid=7 before the token step.
		return appendToken(baseUrl + "?sdid=" + this.sdid);
	}

	/**
	 * The token is a digest of the account number encrypted with the stored DES key. It is added
	 * only when an account exists and the URL contains a fixed host string. With no account the
	 * URL is unchanged; an empty URL becomes null; any exception leaves the URL without a token.
	 */
	private static String appendToken(String url) {
		String numAccount = AccountUtils.getNumAccount();
		if (!TextUtils.isEmpty(numAccount)) {
			if (TextUtils.isEmpty(url)) {
				url = null;
			} else {
				try {
					String des = SecurityManager.getStoredDes();
					byte[] rawToken = DesCipher.encryptBytes(des,
							numAccount.getBytes());
					String token = DigestUtils.digest(rawToken);
					if (url.indexOf("reward.service.example") != -1) {
						url = url + "&token=" + token;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return url;
	}

	@Override
	public final HttpEntity getBody()
			throws Exception {
		StringEntity entity = null;
		entity = new StringEntity(this.body, "UTF-8");
		entity.setContentType("application/json");
		return entity;
	}

	@Override
	public final HttpResult createErrorResult(int error)
	  {
	    return new JsonResult(error);
	  }
}
