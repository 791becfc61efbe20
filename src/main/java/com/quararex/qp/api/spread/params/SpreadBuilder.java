/*
 * Builds a SpreadOrder for a gift application from chained setters. Each setter runs
 * checkNotEmpty, which only logs on an empty value and never throws, so the value is stored either
 * way. build() performs no further checks.
 */
package com.quararex.qp.api.spread.params;

import android.text.TextUtils;

import com.quararex.youni.utils.DebugLog;

import java.math.BigDecimal;

public final class SpreadBuilder {
	
	private String buyerPhone;
	private String authorSdid;
	private double price;
	private ShareType shareType;
	private String postId;
	private String appId;
	
	public final SpreadBuilder setBuyerPhone(String phone) {
		checkNotEmpty(phone, "购买者手机号");
		buyerPhone = phone;
		return this;
	}
	
	public final SpreadBuilder setAuthorSdid(String id) {
		checkNotEmpty(id, "贴子作者sdid");
		authorSdid = id;
		return this;
	}
	
	public final SpreadBuilder setShareType(ShareType type) {
		// A null type becomes null text, so it is logged as empty and null is still stored.
		checkNotEmpty(type == null ? null : type.toString(), "赏类型");
		shareType = type;
		return this;
	}
	
	public final SpreadBuilder setPostId(String id) {
		checkNotEmpty(id, "帖子ID");
		postId = id;
		return this;
	}
	
	public final SpreadBuilder setAppId(String id) {
		checkNotEmpty(id, "应用ID");
		appId = id;
		return this;
	}
	
	/**
	 * Truncates toward zero to two decimals; for example, 1.239 becomes 1.23 and -1.239 becomes
	 * -1.23. The emptiness check cannot fire because String.valueOf of a double is never empty.
	 */
	public final SpreadBuilder setPrice(double price) {
		checkNotEmpty(String.valueOf(price), "赏金单价");
		BigDecimal bigPrice = BigDecimal.valueOf(price);
		bigPrice = bigPrice.setScale(2, BigDecimal.ROUND_DOWN);
		price = bigPrice.doubleValue();
		this.price = price;
		return this;
	}
	
	public final SpreadOrder build() {
		return new SpreadOrder(buyerPhone, authorSdid, price, shareType, postId, appId);
	}
	
	private static void checkNotEmpty(String val, String desc) {
		if (TextUtils.isEmpty(val)) {
			new StringBuilder(String.valueOf(desc)).append("can't be empty").toString();
			DebugLog.e();
		}
	}
}
