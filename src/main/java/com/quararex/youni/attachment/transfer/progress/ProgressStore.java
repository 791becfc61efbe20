package com.quararex.youni.attachment.transfer.progress;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps how far each part of a transfer got, under the transfer's key (a file name, or url|path),
 * so an interrupted upload or download goes on where it stopped.
 */
public class ProgressStore {
	private final SharedPreferences prefs;

	public ProgressStore(Context context) {
		prefs = context.getSharedPreferences("transfer_progress", Context.MODE_PRIVATE);
	}

	/** Part number to bytes done; empty when nothing is kept for the key. */
	public synchronized Map<Integer, Integer> load(String key) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		String value = prefs.getString(key, null);
		if (value != null && value.length() > 0) {
			for (String entry : value.split(",")) {
				String[] kv = entry.split(":");
				if (kv.length == 2) {
					try {
						map.put(Integer.valueOf(kv[0]), Integer.valueOf(kv[1]));
					} catch (NumberFormatException e) {
						// a damaged entry is skipped
					}
				}
			}
		}
		return map;
	}

	public synchronized void save(String key, Map<Integer, Integer> progress) {
		update(key, progress);
	}

	/** Writes the progress; false when it could not be kept. */
	public synchronized boolean update(String key, Map<Integer, Integer> progress) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Integer> e : progress.entrySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return prefs.edit().putString(key, sb.toString()).commit();
	}

	public synchronized void delete(String key) {
		prefs.edit().remove(key).commit();
	}
}
