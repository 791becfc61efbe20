// Stand-in for the WeChat SDK's event handler (com.tencent.mm.sdk.openapi, obfuscated name).
package com.tencent.mm.sdk.openapi;

public interface e {
	/** A response from WeChat. */
	void a(b_2 resp);
}
