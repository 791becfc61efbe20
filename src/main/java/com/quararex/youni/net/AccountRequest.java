/*
 * Carries account identifiers and builds them into a URL query for an account request. The Android
 * source tag is fixed, while marsSdid and woaVersion are added only when non-empty.
 */
package com.quararex.youni.net;

import android.text.TextUtils;

import java.net.URLEncoder;

public class AccountRequest extends ApiMessage {
	private String ptAccount;
	private String numAccount;
	private String mobile;
	private String productId;
	private String marsSdid;
	private String woaVersion;

	public AccountRequest(String ptAccount, String numAccount, String mobile, String productId,
			String marsSdid, String woaVersion) {
		this.mobile = mobile;
		this.numAccount = numAccount;
		this.ptAccount = ptAccount;
		this.productId = productId;
		this.marsSdid = marsSdid;
		this.woaVersion = woaVersion;
	}

	public final String getWoaVersion() {
		return woaVersion;
	}

	public final String getPtAccount() {
		return ptAccount;
	}

	public final String getNumAccount() {
		return numAccount;
	}

	public final String getMobile() {
		return mobile;
	}
	public final String getProductId() {
		return productId;
	}

	public final boolean hasMarsSdid() {
		return !TextUtils.isEmpty(marsSdid);
	}

	@Override
	public final String buildQuery() {
		StringBuffer q = new StringBuffer();
		// Only mobile is URL-encoded, using the one-argument encode with the platform default
		// charset. The other values go in verbatim, so they must not contain '&' or '='.
		q.append("ptAccount=").append(ptAccount).append("&numAccount=").append(numAccount)
				.append("&mobile=").append(URLEncoder.encode(mobile)).append("&productId=")
				.append(productId).append("&srcPt=Android");
		// TextUtils.isEmpty treats null and "" alike, so either one omits the parameter.
		if (hasMarsSdid()) {
			q.append("&marsSdid=").append(marsSdid);
		}
		if (!TextUtils.isEmpty(woaVersion)) {
			q.append("&woaVersion=").append(woaVersion);
		}
		return q.toString();
	}
}
