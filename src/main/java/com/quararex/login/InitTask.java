package com.quararex.login;

import android.content.Context;

/**
 * Loads the login server's configuration after a card is chosen; the login flows wait for it.
 */
public final class InitTask extends BaseTask {
	private final Context context;

	public InitTask(Context context) {
		this.context = context;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		return Integer.valueOf(LoginApi.loadConfig(context));
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		Logger.info("InitTask", "config " + result);
		if (((Integer) result).intValue() == 0) {
			ConfigUtils.putString(context, "load_conf_flag", "1", true);
			ConfigUtils.load(context);
			LoginState.updateStatus(100);
		} else {
			ConfigUtils.putString(context, "load_conf_flag", "0", true);
			LoginState.clearConfLoaded();
		}
	}
}
