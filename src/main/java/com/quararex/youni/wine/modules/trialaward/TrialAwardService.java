/*
 * Tracks trial tasks the user starts and reports each one's completion to the server. The static
 * helpers send commands to this IntentService, and onHandleIntent runs them one at a time on its
 * worker thread. The entries live in a map keyed by task key, stored as a JSON array in one app
 * preference and read and rewritten for each command. A begin command adds an unreported entry if
 * none exists. An end command reports only when a matching, unreported entry exists, and marks it
 * reported only after the server returns code 0.
 */
package com.quararex.youni.wine.modules.trialaward;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.BaseResponse;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.api.LoggingReturnCodeResponse;
import com.quararex.youni.wine.api.TrailAwardRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrialAwardService extends IntentService {

	private final String tag = "TrailAwardService";

	/**
	 * Preference name that holds the serialized entries; loadEntries reads the same name as a
	 * literal, so both must change together.
	 */
	private final String storageKey = "trialReward";

	public TrialAwardService() {
		super("TrailAwardService");
	}

	/**
	 * 记录用户开始尝试某项特性。
	 * 
	 * @param awardFeature
	 *            特性的key
	 */
	public static void beginTrial(Context context, String awardFeature) {
		// Only the key is sent; beginning a key that already has an entry leaves that entry,
		// including its reported flag, as it was.
		Intent i = new Intent(context, TrialAwardService.class);
		i.putExtra("command", "trail_begin");
		i.putExtra("key", awardFeature);
		context.startService(i);
	}

	/**
	 * 报告话题（topic）任务完成。
	 * 
	 * @param topicId
	 *            话题ID
	 */
	public static void endTopicTrial(Context context, String topicId) {
		// The basis sent to the server is a one-field JSON object, for example {"topicId":"42"};
		// if put fails, the intent is still sent with whatever the object holds.
		JSONObject extras = new JSONObject();
		try {
			extras.put("topicId", topicId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Intent i = new Intent(context, TrialAwardService.class);
		i.putExtra("command", "trail_end");
		// This key must equal the one earlier passed to beginTrial, for example by
		// TrialIntroductionActivity; otherwise onHandleIntent finds no entry and does nothing.
		i.putExtra("key", "1001");
		i.putExtra("content", extras.toString());
		context.startService(i);
	}

	/**
	 * 报告群组（群，讨论组）任务完成。
	 * 
	 * @param groupId
	 *            群组ID
	 */
	public static void endGroupTrial(Context context, String groupId) {
		JSONObject extras = new JSONObject();
		try {
			extras.put("groupId", groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent i = new Intent(context, TrialAwardService.class);
		i.putExtra("command", "trail_end");
		i.putExtra("key", "1002");
		i.putExtra("content", extras.toString());
		context.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.debug();
	}
	
	@Override
	public void onDestroy() {
		DebugLog.debug();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// An intent with no extras has no command and is dropped.
		if (bundle.isEmpty()) {
			return;
		}
		String command = bundle.getString("command");
		
		String str = "onHandleIntent " + command;
		DebugLog.debug();
		
		if ("trail_begin".equals(command)) {
			String key = bundle.getString("key");
			Map<String, TrialEntry> entryMap = loadEntries();
			TrialEntry trialEntry = entryMap.get(key);
			// An existing entry is kept, so a repeated begin cannot reset a trial that was already
			// reported.
			if (trialEntry == null) {
				entryMap.put(key, new TrialEntry(key, "", false));
				saveEntries(entryMap);
			}
		} else if ("trail_end".equals(command)) {
			String key =  bundle.getString("key");
			String content = bundle.getString("content");
			Map<String, TrialEntry> entryMap = loadEntries();
			
			TrialEntry trialEntry = entryMap.get(key);
			str = "reportTrailFinish " + trialEntry;
			DebugLog.debug();
			// Completion is handled only for a key that was begun and that the server has not yet
			// accepted.
			if (trialEntry != null && !trialEntry.reported) {
				// The basis is saved before the request, so it is kept even if the network call
				// fails; a later end command for the same key sends again with its own content.
				trialEntry.basis = content;
				saveEntries(entryMap);
				str = "reportResultToServer " + trialEntry;
				DebugLog.debug();
				TrailAwardRequest req = new TrailAwardRequest(trialEntry.key, trialEntry.basis);
				BaseResponse rsp =	RequestDispatcher.sendSync(req, this);
				// A null response or a nonzero code leaves reported false, so the next end command
				// for this key reports again.
				if (rsp == null || ((LoggingReturnCodeResponse) rsp).getReturnCode() != 0) {
					return;
				}
				
				String key1 = trialEntry.key;
				str = "notifyTrialAwardSuccess key:" + key1;
				DebugLog.debug();
				// The map is read again from preferences after the blocking call, and the entry is
				// found again by key before the flag is set.
				entryMap = loadEntries();
				TrialEntry trialEntry1 = entryMap.get(key1);
				if (trialEntry1 != null) {
					trialEntry1.reported = true;
					saveEntries(entryMap);
					
				} else {
					str = "notifyTrialAwardSuccess not find entry with key:" + key1;
					DebugLog.error();
				}
			}
		}
	}

	private void saveEntries(Map<String, TrialEntry> entrys) {
		String str = serializeEntries(entrys);
		AppContext.putPreference(storageKey, str);
	}

	/**
	 * Each entry becomes an object with "key", "basis" and "isReportSuccess", the names
	 * loadEntries reads; a JSONException ends the loop and returns the entries added so far.
	 */
	private static String serializeEntries(Map<String, TrialEntry> entrys) {
		JSONArray jsonArray = new JSONArray();
		try {
			for (Map.Entry<String, TrialEntry> entry : entrys.entrySet()) {
				TrialEntry trialEntry = entry.getValue();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("key", trialEntry.key);
				jsonObject.put("basis", trialEntry.basis);
				jsonObject.put("isReportSuccess", trialEntry.reported);
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	/**
	 * key is the task key, basis the completion content sent to the server, and reported whether
	 * the server accepted it.
	 */
	static final class TrialEntry {
		String key;
		String basis;
		boolean reported;

		public TrialEntry() {
		}

		public TrialEntry(String key, String basis, boolean reported) {
			this.key = key;
			this.basis = basis;
			this.reported = false;
		}

		@Override
		public final String toString() {
			return "TrialEntry [key=" + key + ", basis=" + basis
					+ ", isReportSuccess=" + reported + "]";
		}
	}

	/**
	 * An empty or unparsable preference gives an empty map, because the JSONException is caught;
	 * if a later element fails, the entries read before it are still returned.
	 */
	private static Map<String, TrialEntry> loadEntries() {
		String str = AppContext.getPreference(
				"trialReward", "");
		Map<String, TrialEntry> entrys = new HashMap<String, TrialEntry>();
		try {
			JSONArray jsonArray = new JSONArray(str);
			for (int i = 0; i < jsonArray.length(); ++i) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String key = jsonObject.getString("key");
				TrialEntry entry = new TrialEntry();
				entry.key = jsonObject.getString("key");
				entry.basis = jsonObject.getString("basis");
				entry.reported = jsonObject.getBoolean("isReportSuccess");
				entrys.put(key, entry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entrys;
	}
}
