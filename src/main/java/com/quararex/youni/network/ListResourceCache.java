package com.quararex.youni.network;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A string-to-string cache holding at most 20 timestamped entries.
 */
public final class ListResourceCache {

	/**
	 * Not read within this class.
	 */
	private static String TAG = "ListResource";
	private int maxSize = 20;
	private List<CacheEntry> entries = null;

	public ListResourceCache() {
		entries = new ArrayList<CacheEntry>();
	}

	public final void resetCapacity(int initialCapacity) {
		// Always resets to 20; the argument is ignored.
		maxSize = 20;
	}

	public final void put(String key, String value) {
		if (key == null || value == null) return;
		int index = 0;
		// When full, a new key replaces the most recently written entry rather than the oldest;
		// a key that is already cached is updated in place.
		if (entries.size() == maxSize && get(key) == null) {
			// full: overwrite the entry with the latest timestamp
			long newestTime = entries.get(0).timestamp;
			int newestIndex = 0;
			// Strict "<" keeps the first index on ties in timestamp.
			for (int i = 0; i < maxSize; i++) {
				if (newestTime < entries.get(i).timestamp) {
					newestTime = entries.get(i).timestamp;
					newestIndex = i;
				}
			}
			CacheEntry newEntry = new CacheEntry();
			newEntry.key = key;
			newEntry.value = value;
			newEntry.timestamp = SystemClock.elapsedRealtime();
			entries.set(newestIndex, newEntry);
			return;
		} 
		// Below capacity an existing key is updated in place with a fresh timestamp; otherwise the
		// entry is appended.
		while (index < entries.size() && !key.equals(entries.get(index).key) ) {
			index++;
		}
		if (index < entries.size()) {
			CacheEntry newEntry = new CacheEntry();
			newEntry.key = key;
			newEntry.value = value;
			newEntry.timestamp = SystemClock.elapsedRealtime();
			entries.set(index, newEntry);
		} else {
			CacheEntry newEntry = new CacheEntry();
			newEntry.key = key;
			newEntry.value = value;
			newEntry.timestamp = SystemClock.elapsedRealtime();
			entries.add(newEntry);
		}
	}

	public final String get(String key) {
		if (key == null) return null;
		// A linear scan, at most maxSize entries; reads do not refresh the timestamp.
		for (int i = 0; i < entries.size(); i++) {
			if (key.equals(entries.get(i).key)) {
				return entries.get(i).value;
			}
		}
		return null;
	}

	private final class CacheEntry {
		public String key;
		public String value;
		public long timestamp;
	}
}
