/*
 * Holds result callbacks in a process-wide synchronized map, keyed by ids from an atomic counter
 * that start at 1, so 0 means a null callback was refused. take removes the entry it returns, so
 * each id yields its callback at most once.
 */
package com.quararex.youni.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CallbackRegistry {

	private static AtomicLong idCounter = new AtomicLong(0);

	private static Map<Long, IBizCallback> callbacks = Collections
			.synchronizedMap(new HashMap<Long, IBizCallback>());

	public static long register(IBizCallback callback) {
		if (callback == null)
			return 0;
		long id = idCounter.incrementAndGet();
		callbacks.put(id, callback);
		return id;
	}

	public static IBizCallback take(long callbackId) {
		return callbacks.remove(callbackId);
	}
}
