// Stand-in for the Tencent open SDK's pending browser sign-in (com.tencent.dialog): what to call
// back when the browser returns the token.
package com.tencent.dialog;

import com.tencent.tauth.MultiImagePicker;

public final class TokenRequest {
	public MultiImagePicker listener;
	public AuthDialog dialog;
	public String tokenKey;
}
