/*
 * Appends "?sdid=<account>" to a URL when an account id is known, and otherwise returns the URL
 * unchanged.
 */
package com.quararex.youni.wine.api;

import android.text.TextUtils;

import com.quararex.youni.utils.AccountUtils;

public final class UrlUtils {
	public static String appendSdid(String url) {
		String sdid = AccountUtils.getNumAccount();
		if (!TextUtils.isEmpty(sdid)) {
			// Assumes the URL has no query string yet, since a "?" is always added.
			url = String.format("%s?sdid=%s", url, sdid);
		}
		return url;
	}
}
