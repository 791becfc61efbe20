/*
 * Sends a question to a remote answer service and records it locally. sendRainbowMessage first
 * stores the text as an outgoing row in the message provider, then calls
 * OpenApi.searchAnswerWithIp with one shared callback. On success the callback keeps the reply's
 * UserLogGuid in a static field and hands the cleaned answer to a RainbowAnswerThread. Every
 * failure path shows the same toast. sendDissatisfied later rates the most recent answer using the
 * saved guid.
 */
package com.quararex.youni.modules.chat;

import android.content.ContentValues;
import android.widget.Toast;

import com.helper.callback.ResultCallback;
import com.helper.open.OpenApi;
import com.helper.util.Rating;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

public final class RainbowHelper {

	/**
	 * Guid of the last answer parsed in onSuccess; each new answer overwrites it. It stays null
	 * until a reply succeeds, and sendDissatisfied does nothing while it is null.
	 */
	private static String logGuid;

	private static final ResultCallback rainbowCallback = new ResultCallback() {

		@Override
		public void onUnknownError() {
			Toast.makeText(AppContext.getInstance(), R.string.rainbow_helper_failed,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure() {
			Toast.makeText(AppContext.getInstance(), R.string.rainbow_helper_failed,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(String jsonData) {
			try {
				JSONObject obj = new JSONObject(jsonData);
				JSONObject result = obj.getJSONObject("data");
				// Read before AnsDes, so the guid is kept even when AnsDes is missing and the
				// catch below shows the toast.
				logGuid = result.getString("UserLogGuid");

				String ansDes = result.getString("AnsDes");
				// Strips "&nbsp" (without its semicolon), all whitespace and p/br tags; for
				// example "<p>Hi&nbsp; there</p>" becomes "Hi;there".
				new RainbowAnswerThread(ansDes.replaceAll("&nbsp", "").replaceAll("\\s+", "")
						.replaceAll("</?(p|br)/?>", ""), result).start();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(AppContext.getInstance(), R.string.rainbow_helper_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onTimeout() {
			Toast.makeText(AppContext.getInstance(), R.string.rainbow_helper_failed,
					Toast.LENGTH_SHORT).show();
		}
	};

	public static boolean isRainbowAnswer(String serviceCenter) {
		// The literal is the receiver, so a null argument returns false instead of throwing. The
		// match ignores case, so "RAINBOW_ANSWER" also matches.
		return ("rainbow_answer".equalsIgnoreCase(serviceCenter));
	}

	public static void sendRainbowMessage(String content) {
		try {

			ContentValues rainbowValues = new ContentValues();
			rainbowValues.put("address", "krobot_001");
			rainbowValues.put("date", System.currentTimeMillis());
			rainbowValues.put("read", 0);
			rainbowValues.put("status", 0);
			rainbowValues.put("type", 2);
			rainbowValues.put("protocol", "youni");
			rainbowValues.put("service_center", "youni");
			rainbowValues.put("body", content);
			// The seen column is put only when FeatureFlags reports support for it.
			if (FeatureFlags.isSupported("seen")) {
				rainbowValues.put("seen", 1);
			}

			// Runs before the remote query, so the question row exists even if the request later
			// fails. Both calls share one try, so an exception here skips the query.
			AppContext.getInstance().getContentResolver()
					.insert(Threads.YmsColumns.CONTENT_URI, rainbowValues);

			OpenApi.searchAnswerWithIp(AppContext.getInstance(), 200927800, 1,
					AccountUtils.getSelfPhoneNumber(), "androidmobile", content, rainbowCallback);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendDissatisfied() {
		try {
			if (logGuid != null) {
				OpenApi.judgeAnswer(AppContext.getInstance(), 200927800, 1, logGuid,
						Rating.Dissatisfied, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
