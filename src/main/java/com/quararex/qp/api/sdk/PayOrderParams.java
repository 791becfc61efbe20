/*
 * Serializable holder for the payment fields passed to Pay.payBill.
 */
package com.quararex.qp.api.sdk;

import java.io.Serializable;

public class PayOrderParams implements Serializable {
	public String merchantId;
	public String masOrderId;
	public String billNo;
	public String amount;
	public String payPwd;
	
	public boolean needPwd;//是否应要输入密码
	public String code;
	public String msg;
	public String customerName;
	public String productName;
	public String srcAppPkgName;

	/**
	 * Ignores its argument and returns an object with every field at its default.
	 */
	public static PayOrderParams fromJson(String json) {
		PayOrderParams params = new PayOrderParams();
		return params;
	}

}
