/*
 * Lists content kinds with fixed integer codes; toString yields the code as text, so F2F prints
 * "10".
 */
package com.quararex.qp.v2.model;

public enum ContentType {

	/** 宝贝 */
	ITEM(1),
	/** 帖子 */
	POST(2),
	/** 评论 */
	COMMENT(3),
	/** 群组奖励 */
	GROUP_REWARD(6),
	/** 当面交易 */
	F2F(10);

	private int code = 1;

	private ContentType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + "";
	}
}
