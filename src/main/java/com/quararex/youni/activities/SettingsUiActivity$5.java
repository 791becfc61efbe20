package com.quararex.youni.activities;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse2;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;

/**
 * Upload callback for the font size: stores the size as the server-known value only after success.
 */
final class SettingsUiActivity$5 implements HttpCallback<SettingsSyncRequest, SimpleResultResponse2> {
	final SettingsUiActivity activity;

	private final String serverFontSize;

	SettingsUiActivity$5(SettingsUiActivity activity, String serverFontSize) {
		this.activity = activity;
		this.serverFontSize = serverFontSize;
	}

	@Override
	public final void onResponse(HttpRequest<SettingsSyncRequest> request, HttpResponse2<SimpleResultResponse2> response) {
		AppContext.putPreference("server_fontsize", this.serverFontSize);
	}

	@Override
	public final void onError(Exception error, String content) {
		// Errors are only logged; server_fontsize keeps its old value, so the same size will be
		// uploaded again on the next change.
		error.printStackTrace();
	}
}
