// Stand-in for the Tencent open SDK's pending browser sign-in (com.tencent.dialog): what to call
// back when the browser returns the token.
package com.tencent.dialog;

import com.tencent.tauth.IUiListener;

public final class TokenRequest {
	public IUiListener listener;
	public AuthDialog dialog;
	public String tokenKey;
}
