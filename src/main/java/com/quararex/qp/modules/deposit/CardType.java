/*
 * Lists the four card kinds, each pairing the code string compared against DepositParams card
 * types with a Chinese display description; fromCode maps a code back to its constant.
 */
package com.quararex.qp.modules.deposit;

/**
 * 卡类型 CREDIT_CARD、DEBIT_CARD、SEMI_CREDIT_CARD、PREPAY_CARD
 */
public enum CardType {
	CREDIT_CARD("CREDIT_CARD", "信用卡"),// 信用卡
	DEBIT_CARD("DEBIT_CARD","储蓄卡"),// 储蓄卡
	SEMI_CREDIT_CARD("SEMI_CREDIT_CARD","准贷记卡"),// 准贷记卡
	PREPAY_CARD("PREPAY_CARD","预付费卡");// 预付费卡

	private final String code;
	private final String description;

	private CardType(String code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Linear search over all constants; an unknown or null code returns null, so callers must
	 * handle null.
	 */
	public static CardType fromCode(String code) {
		for (CardType card : CardType.values()) {
			if (card.getCode().equals(code)) {
				return card;
			}
		}
		return null;
	}

	public final String getCode() {
		return code;
	}

	public final String getDescription() {
		return description;
	}
}
