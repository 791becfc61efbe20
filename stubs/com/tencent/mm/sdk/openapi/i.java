// Stand-in for the WeChat SDK's API factory (com.tencent.mm.sdk.openapi, obfuscated name). WeChat
// itself is not on the device: the API only reads the responses that intents carry.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class i {
	private i() {
	}

	public static d a(Context context, final String appId, boolean checkSignature) {
		return new d() {
			public boolean a(Intent intent, e handler) {
				Bundle extras = intent == null ? null : intent.getExtras();
				if (extras == null || !extras.containsKey("_wxapi_baseresp_errcode")) {
					return false;
				}
				b_2 resp = new b_2();
				resp.a(extras);
				handler.a(resp);
				return true;
			}
		};
	}
}
