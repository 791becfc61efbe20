/*
 * Builds the form query for an account-key request from the account number and phone given at
 * construction, adding a key parameter only when one is present.
 */
package com.quararex.youni.net;

public final class AccountKeyRequest extends ApiMessage {
    private static final long serialVersionUID = -5863710032614248766L;
    private String numAccount;
    private String phone;
    private String key;
    private String version;

    public AccountKeyRequest(String numAccount, String phone) {
        this.numAccount = numAccount;
        this.phone = phone;
        version = "2.1.0";
        // With key null the query ends at the version, e.g. "numAccount=123&phone=555&v=2.1.0".
        key = null;
    }

	@Override
	public final String buildQuery() {
		StringBuffer q = new StringBuffer();
		q.append("numAccount=" + numAccount);
		q.append("&");
		q.append("phone=" + phone);
		q.append("&");
		q.append("v=" + version);

		if (key != null) {
			q.append("&");
			q.append("key=" + key);
		}

		return q.toString();
	}
}
