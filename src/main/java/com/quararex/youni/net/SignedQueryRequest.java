/*
 * Joins an account parameter, a signature, a timestamp and a version into a query, adding data
 * only when it is non-null.
 */
package com.quararex.youni.net;

public final class SignedQueryRequest extends ApiMessage {
	private static final long serialVersionUID = -7959723402031923502L;
	private String accountParam;
	private String signature;
	private long timestamp;
	private String data;
	private String version;

	@Override
	public final String buildQuery() {
		StringBuffer q = new StringBuffer();
		// Renames the account key in place, so "numAccount=123" becomes "num=123". The signature
		// is appended as given, so it must already be in key=value form.
		q.append(accountParam.replace("numAccount", "num"));
		q.append("&");
		q.append(signature);
		q.append("&");
		q.append("timestamp=" + timestamp);
		q.append("&");
		q.append("v=" + version);
		
		if(data != null){
			q.append("&");
			q.append("data=" + data);
		}
		
		return q.toString();
	}
	
}
