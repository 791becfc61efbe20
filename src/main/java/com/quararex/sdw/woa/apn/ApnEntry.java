package com.quararex.sdw.woa.apn;

/**
 * 描述：APN bean
 */
public final class ApnEntry {
	/**
	 * Plain holder for one row of the telephony carriers table; fields are package-private strings
	 * so ApnUtil and ApnWapUtil fill them straight from cursor columns, and any field may stay
	 * null.
	 */
	String apnId;
	String apnName; 
	String numeric;
	String mcc;
	String mnc;
	String apn; 
	String user; 
	String server; 
	String password; 
	String proxy;
	String port; 
	String mmsProxy;
	String mmsPort; 
	String mmsc; 
	String authType; 
	String type; 
	String current;

	@Override
	public String toString() {
		// Dumps every field, password included, one "key:value" line each; null fields print as
		// "null".
		return new StringBuffer().append("_id").append(":").append(apnId).append("\n").
		    append("name").append(":").append(apnName).append("\n").
		    append("numeric").append(":").append(numeric).append("\n").
		    append("mcc").append(":").append(mcc).append("\n").
		    append("mnc").append(":").append(mnc).append("\n").
		    append("apn").append(":").append(apn).append("\n").
		    append("user").append(":").append(user).append("\n").
		    append("server").append(":").append(server).append("\n").
		    append("password").append(":").append(password).append("\n").
		    append("proxy").append(":").append(proxy).append("\n").
		    append("port").append(":").append(port).append("\n").
		    append("mmsproxy").append(":").append(mmsProxy).append("\n").
		    append("mmsport").append(":").append(mmsPort).append("\n").
		    append("mmsc").append(":").append(mmsc).append("\n").
		    append("authtype").append(":").append(authType).append("\n").
		    append("type").append(":").append(type).append("\n").
		    append("current").append(":").append(current).append("\n").toString();
	}
}
