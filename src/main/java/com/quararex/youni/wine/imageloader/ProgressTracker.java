/*
 * A process-wide singleton that holds the last download fraction reported for each url. Reading an
 * unknown key gives 0, and writes with a null key are ignored.
 */
package com.quararex.youni.wine.imageloader;

import java.util.HashMap;

public final class ProgressTracker {
	private static ProgressTracker instance;
	public static synchronized ProgressTracker getInstance() {
		if (instance == null) {
			instance = new ProgressTracker();
		}
		return instance;
	}
	
	private final HashMap<String, Float> progressMap;
	
	private ProgressTracker() {
		progressMap = new HashMap<String, Float>();
	}
	
	public final void setProgress(String key, float progress) {
		if (key != null) {
			progressMap.put(key, progress);
		}
	}
	
	public final float getProgress(String key) {
		Float progress = progressMap.get(key);
		return progress == null ? 0f : progress;
	}
}
