package com.quararex.qp.modules.deposit;

public final class DepositHelper {

	private static DepositHelper instance;

	public static DepositHelper getInstance() {
		if (null == instance) {
			instance = new DepositHelper();
		}
		return instance;
	}
}
