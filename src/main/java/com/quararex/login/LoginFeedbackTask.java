package com.quararex.login;

import android.content.Context;

import java.net.URLEncoder;

/**
 * Tells the login server how the app's own login ended.
 */
public final class LoginFeedbackTask extends BaseTask {
	private final Context context;
	private final boolean result;
	private final int msgCode;
	private final String msg;
	private final int flow;

	public LoginFeedbackTask(Context context, boolean result, int msgCode, String msg, int flow) {
		this.context = context;
		this.result = result;
		this.msgCode = msgCode;
		this.msg = msg;
		this.flow = flow;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		try {
			String params = "result=" + (result ? 1 : 0) + "&msgCode=" + msgCode + "&flow=" + flow
					+ "&msg=" + URLEncoder.encode(msg == null ? "" : msg, HttpRequester.encoding)
					+ "&appId=" + URLEncoder.encode(AppInfo.getAppId(), HttpRequester.encoding);
			return Integer.valueOf(LoginApi.sendFeedback(context, params));
		} catch (Exception e) {
			return Integer.valueOf(-10801002);
		}
	}
}
