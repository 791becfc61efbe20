package com.quararex.qp.v3;

import com.quararex.qp.api.ApiListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands listeners across by a numeric id; ids start at 1, so 0 never names a stored listener and
 * can signal "no listener".
 */
public final class CallbackRegistry {
    private static AtomicLong nextId = new AtomicLong(0L);
    private static Map<Long, ApiListener> callbacks = Collections.synchronizedMap(new HashMap<>());

    // Stores the listener under a new id; a null listener is not stored and yields id 0.
    public static long register(ApiListener listener) {
        if (listener == null) {
            return 0;
        }
        long id = nextId.incrementAndGet();
        callbacks.put(id, listener);
        return id;
    }

    // Removes and returns the listener registered under the id, or null if there is none.
    public static ApiListener take(long id) {
        // Removal makes each id single-use: a second take of the same id returns null.
        return callbacks.remove(id);
    }
}
