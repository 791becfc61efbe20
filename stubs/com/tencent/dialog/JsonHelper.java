// Stand-in for the Tencent open SDK's JSON helper (com.tencent.dialog): reads the JSON that the
// sign-in page hands back, "null" or empty text giving an empty object.
package com.tencent.dialog;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
	private JsonHelper() {
	}

	public static JSONObject parseJson(String text) throws JSONException {
		if (text == null || text.length() == 0 || "null".equals(text)) {
			return new JSONObject();
		}
		return new JSONObject(text);
	}
}
