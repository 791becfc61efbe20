/*
 * Parameter holder for creating a batch of red packets, filled by SpreadArgsBuilder and turned
 * into form fields by SpreadSession.createSpread.
 */
package com.quararex.qp.api.spread.params;

import com.quararex.qp.v2.model.ContentType;

/**
 * 红包对象
 */
public final class SpreadArgs {

	public String carrierId;
	public String[] toPhones; // 红包领取人号码数组
	public int quantity; // 红包个数
	public String price; // 单个红包价值
	public String[] toSdids; // 接收者sdid
	public ContentType type; // 红包类型 {@code ContentType}
	public PresentationType moneyType; // 赏金红包发放类型
	public String extra4type;// 额外字段
	public String commentId;// 贴子ID

	/**
	 * Protected, so code outside the package gets instances from SpreadArgsBuilder.build(), which
	 * checks the recipients first.
	 */
	protected SpreadArgs(String carrierId, String[] toPhones, int quantity, String price, String[] toSdids,
			ContentType type, PresentationType moneyType, String extra4type, String commentId) {
		super();
		this.carrierId = carrierId;
		this.toPhones = toPhones;
		this.quantity = quantity;
		this.price = price;
		this.toSdids = toSdids;
		this.type = type;
		this.moneyType = moneyType;
		this.extra4type = extra4type;
		this.commentId = commentId;
	}
	
	/**
	 * Joins with commas and drops the trailing one; for example, {"a","b"} gives "a,b", and null
	 * or empty gives "". A lone empty string gives "," because the trim runs only when the length
	 * is above 1.
	 */
	public static String joinWithComma(String[] strings) {
		StringBuilder sb = new StringBuilder();
		if (strings != null && strings.length > 0) {
			for (String s : strings) {
				sb.append(s).append(",");
			}
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		
		return sb.toString();
	}
	
}
