// Stand-in for the Tencent open SDK's UI listener (com.tencent.tauth.IUiListener): the
// result of a sign-in or share dialog.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject result);

	void onError(UiError error);

	void onCancel();
}
