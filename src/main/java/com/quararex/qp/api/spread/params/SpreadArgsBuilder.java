/*
 * Collects red-packet arguments through chained setters and produces a SpreadArgs only when at
 * least one recipient list is present. The setters store references without checking them, and
 * build() passes every field through unchanged.
 */
package com.quararex.qp.api.spread.params;

import com.quararex.qp.v2.model.ContentType;
import com.quararex.youni.utils.DebugLog;

/**
 * 用于构建 {@code SpreadArgs} 红包参数
 */
public final class SpreadArgsBuilder {

	private String carrierId;
	private String[] toPhones; // 红包领取人号码数组
	private int quantity; // 红包个数
	private String price; // 单个红包价值
	private String[] toSdids; // 接收者sdid
	private ContentType type; // 红包类型 {@code ContentType}
	private PresentationType moneyType; // 赏金红包发放类型
	private String extra4type; // 额外字段
	private String commentId;// 贴子ID
	
	/**
	 * Each setter returns this, so calls can be chained before build().
	 */
	public final SpreadArgsBuilder setCarrierId(String carrierId) {
		this.carrierId = carrierId;
		return this;
	}

	public final SpreadArgsBuilder setToPhones(String[] toPhones) {
		this.toPhones = toPhones;
		return this;
	}

	public final SpreadArgsBuilder setQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	public final SpreadArgsBuilder setPrice(String price) {
		this.price = price;
		return this;
	}

	public final SpreadArgsBuilder setToSdids(String[] toSdids) {
		this.toSdids = toSdids;
		return this;
	}

	public final SpreadArgsBuilder setType(ContentType type) {
		this.type = type;
		return this;
	}

	public final SpreadArgsBuilder setMoneyType(PresentationType moneyType) {
		this.moneyType = moneyType;
		return this;
	}

	public final SpreadArgsBuilder setExtra4type(String extra4type) {
		this.extra4type = extra4type;
		return this;
	}

	public final SpreadArgsBuilder setCommentId(String commentId) {
		this.commentId = commentId;
		return this;
	}

	/**
	 * Requires a non-empty toPhones or toSdids; when both are null or empty it logs and throws
	 * IllegalStateException. Other fields are not checked, so an unset quantity stays 0 (sent as
	 * "0" by createSpread) and unset strings stay null.
	 */
	public final SpreadArgs build() {
		boolean hasToPhones = (this.toPhones != null && toPhones.length > 0);
		boolean hasToSdids = (this.toSdids != null && toSdids.length > 0);
		if (hasToPhones == false && hasToSdids == false) {
			DebugLog.e();
			throw new IllegalStateException("收款人[手机号]和[sdid]全部为空");
		}

		return new SpreadArgs(carrierId, toPhones, quantity, price, toSdids, type, moneyType, extra4type, commentId);
	}

}
