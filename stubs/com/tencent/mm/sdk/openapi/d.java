// Stand-in for the WeChat SDK's API object (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface d {
	/**
	 * Hands the response that an intent from WeChat carries to the handler; false when the intent
	 * carries none.
	 */
	boolean a(Intent intent, e handler);
}
