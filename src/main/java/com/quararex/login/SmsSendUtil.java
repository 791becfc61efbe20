package com.quararex.login;

import android.content.Context;

public final class SmsSendUtil {

	public static int sendSms(Context context, String to, String content) {
		Logger.info("SmsSendUtil", "给["+to+"]发送短信: "+content);
		int resultCode;
		if (!NetworkChecker.isNetworkAvailable(context)) {
			// Without a network the send is never attempted and this code is returned.
			resultCode = -10801603;
		} else {
			SmsSender smsSender = new SmsSender(context);
			long startTime = System.currentTimeMillis();
			resultCode = -1;
			try {
				smsSender.sendSms(to, content);
				// 最多等待5秒取发送结果
				while (System.currentTimeMillis() - startTime < 5000 && resultCode == -1) {
					Thread.sleep(100);
					resultCode = smsSender.getSendStatus();
				}
			} catch (Exception e) {
			}
			// A status still at -1, from a timeout or an exception, is reported as 100.
			if (resultCode == -1) {
				resultCode = 100;
			}
			Logger.info("SmsSendUtil", "resultCode = " + resultCode);
		}
		return resultCode;
	}
}
