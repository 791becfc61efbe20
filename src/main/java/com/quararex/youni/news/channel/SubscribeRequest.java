/*
 * Builds the query for a channel subscription call from phone, channel id, account and crc; the
 * flag is kept beside the query rather than sent in it, and callers read it through getFlag.
 */
package com.quararex.youni.news.channel;

import android.text.TextUtils;

import com.quararex.youni.net.ApiMessage;

import java.net.URLEncoder;

public class SubscribeRequest extends ApiMessage {

	private static final long serialVersionUID = 1L;
	private int flag;
    private String phone;
    private String channelId;
    private String numAccount;
    private String crc;

    public SubscribeRequest(int flag, String phone, String channelId, String numAccount, String crc) {
        this.flag = flag;
        this.phone = phone;
        this.channelId = channelId;
        this.numAccount = numAccount;
        this.crc = crc;
    }

    @Override
    public final String buildQuery() {
        StringBuffer queryString = new StringBuffer();
        // Empty or null values are skipped; the rest are URL-encoded and written in the order
        // phone, channelId, numAccount, crc.
        if (!TextUtils.isEmpty(phone)) {
        	 queryString.append("phone=").append(URLEncoder.encode(phone));
        }
        if (!TextUtils.isEmpty(channelId)) {
        	 queryString.append("&channelId=").append(URLEncoder.encode(channelId));
        }
        if (!TextUtils.isEmpty(numAccount)) {
        	 queryString.append("&numAccount=").append(URLEncoder.encode(numAccount));
        }
        if (!TextUtils.isEmpty(crc)) {
        	 queryString.append("&crc=").append(URLEncoder.encode(crc));
        }
        return queryString.toString();
    }

	/**
	 * Not part of the buildQuery output.
	 */
	public final int getFlag() {
		return flag;
	}
}
