/*
 * Serializable query result whose nine public fields are read through plain getters. returnMessage
 * is taken from the JSON name returnMsg, and toString joins all nine fields.
 */
package com.quararex.qp.api.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryResult implements Serializable {

	public String amount;
	public String billNo;
	public String masOrderId;
	public String merchantId;
	public boolean needPayPwd;
	public String payerMobile;
	public String returnCode;
	public String pkgName;

	/**
	 * Gson reads the JSON name returnMsg into this field; a JSON member named returnMessage is not
	 * mapped here.
	 */
	@SerializedName(value = "returnMsg")
	public String returnMessage;

	@Override
	public String toString() {
		// Builds a bracketed key:value list through the getters. Null fields print as null, for
		// example [amount:null,billNo:null,...].
		return "[amount:" + getAmount() + ",billNo:" + getBillNo()
				+ ",masOrderId:" + getMasOrderId() + ",merchantId:"
				+ getMerchantId() + ",needPayPwd:" + isNeedPayPwd()
				+ ",payerMobile:" + getPayerMobile() + ",returnCode:"
				+ getReturnCode() + ",pkgName:" + getPkgName() + ",returnMessage:"
				+ getReturnMessage() + "]";
	}

	public String getAmount() {
		return amount;
	}

	public String getBillNo() {
		return billNo;
	}

	public String getMasOrderId() {
		return masOrderId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public boolean isNeedPayPwd() {
		return needPayPwd;
	}

	public String getPayerMobile() {
		return payerMobile;
	}

	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * The only setter; the other fields are public and written directly.
	 */
	public void setNeedPayPwd(boolean needPayPwd) {
		this.needPayPwd = needPayPwd;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public String getPkgName() {
		return pkgName;
	}

}
