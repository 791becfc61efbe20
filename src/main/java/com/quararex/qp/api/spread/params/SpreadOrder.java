package com.quararex.qp.api.spread.params;

/**
 * One reward applied for: the buyer's phone, the post and its author, the good (the app whose
 * download earns it), and the unit price.
 */
public final class SpreadOrder {
	public final String toPhone;
	public final String authorSdid;
	public final double price;
	public final ShareType shareType;
	public final String postId;
	public final String goodId;

	public SpreadOrder(String buyerPhone, String authorSdid, double price, ShareType shareType, String postId, String appId) {
		this.toPhone = buyerPhone;
		this.authorSdid = authorSdid;
		this.price = price;
		this.shareType = shareType;
		this.postId = postId;
		this.goodId = appId;
	}
}
