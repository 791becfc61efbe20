/*
 * Carries an account, crc and phone value and turns them into a URL-encoded query string for the
 * channel API message.
 */
package com.quararex.youni.news.channel;

import android.text.TextUtils;

import com.quararex.youni.net.ApiMessage;

import java.net.URLEncoder;

public class PhoneCrcRequest extends ApiMessage {

	private static final long serialVersionUID = 1L;
	private String phone;
    private String crc;
    private String numAccount;

    public PhoneCrcRequest(String numAccount, String crc, String phone) {
        this.numAccount = numAccount;
        this.crc = crc;
        this.phone = phone;
    }

    @Override
    public final String buildQuery() {
        StringBuffer queryString = new StringBuffer();
        // Null or empty values are left out entirely; keys appear in the order numAccount, crc,
        // phone, and each value is passed through URLEncoder.
        if (!TextUtils.isEmpty(numAccount)) {
        	 queryString.append("numAccount=").append(URLEncoder.encode(numAccount));
        }
        if (!TextUtils.isEmpty(crc)) {
        	 queryString.append("&crc=").append(URLEncoder.encode(crc));
        }
        if (!TextUtils.isEmpty(phone)) {
        	 queryString.append("&phone=").append(URLEncoder.encode(phone));
        }
        return queryString.toString();
    }
}
