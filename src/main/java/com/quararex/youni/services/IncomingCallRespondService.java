/*
 * Handles respond-via-message intents by extracting the recipient from the intent data and sending
 * the EXTRA_TEXT body as an SMS through DualSimManager.
 */
package com.quararex.youni.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.quararex.sdw.woa.dualsim.DualSimManager;

public class IncomingCallRespondService extends IntentService {

	public IncomingCallRespondService() {
		super("IncomingCallRespondService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (!"android.intent.action.RESPOND_VIA_MESSAGE".equals(intent.getAction()) || intent.getDataString() == null) {
			return;
		}
		int start = 0;
		// Literal "%20" is removed before decoding, so "smsto:555%20123" becomes "smsto:555123".
		String s = Uri.decode(intent.getDataString().replaceAll("%20", ""));
		if (s.contains("smsto")) {
			// Skips the scheme and one separator: for "smsto:555123", indexOf gives 0 and 0 + 6 =
			// 6, leaving "555123"; with neither scheme found, start stays 0 and the whole string
			// is used.
			start = s.indexOf("smsto") + 6;
		} else if (intent.getDataString().contains("sms")) {
			start = s.indexOf("sms") + 4;
		}
		String phoneStr = s.substring(start);
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		DualSimManager.getInstance(this).sendSms(phoneStr, null, text, null,
				null);
	}

}
