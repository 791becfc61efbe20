/*
 * Stores query listeners in a process-wide synchronized map under atomic-counter ids starting at
 * 1; a null listener gets 0 and is not stored. unregister removes and returns the entry, or null,
 * while isRegistered only tests presence.
 */
package com.quararex.youni.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class QueryListenerRegistry {

	private static AtomicLong idCounter = new AtomicLong(0);

	private static Map<Long, QueryListener> listeners = Collections
			.synchronizedMap(new HashMap<Long, QueryListener>());

	public static long register(QueryListener listener) {
		if (listener == null)
			return 0;
		long id = idCounter.incrementAndGet();
		listeners.put(id, listener);
		return id;
	}

	public static QueryListener unregister(long listenerId) {
		return listeners.remove(listenerId);
	}

	public static boolean isRegistered(long listenerId) {
		return listeners.containsKey(listenerId);
	}
}
