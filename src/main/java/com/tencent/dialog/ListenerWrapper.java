/*
 * Passes the first outcome (complete, error or cancel) to the wrapped listener and then drops it,
 * so later calls of any kind are ignored. A null listener makes every call do nothing.
 */
package com.tencent.dialog;

import org.json.JSONObject;

import com.tencent.tauth.UiError;
import com.tencent.tauth.IUiListener;

final class ListenerWrapper implements IUiListener {
	private IUiListener callback;

	public ListenerWrapper(IUiListener callback) {
		this.callback = callback;
	}

	@Override
	public final void onComplete(JSONObject result) {
		if (this.callback != null) {
			this.callback.onComplete(result);
			this.callback = null;
		}
	}

	@Override
	public final void onError(UiError uiError) {
		if (this.callback != null) {
			this.callback.onError(uiError);
			this.callback = null;
		}
	}

	@Override
	public final void onCancel() {
		if (this.callback != null) {
			this.callback.onCancel();
			this.callback = null;
		}
	}
}
