// Stand-in for the WeChat SDK's response base (com.tencent.mm.sdk.openapi, obfuscated name): the
// result that WeChat hands back to the app.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class b_2 {
	/** Error code: 0 done, -2 cancelled by the user, -4 refused. */
	public int a;

	/** Reads the response from the extras WeChat sent. */
	public void a(Bundle bundle) {
		a = bundle.getInt("_wxapi_baseresp_errcode");
	}
}
