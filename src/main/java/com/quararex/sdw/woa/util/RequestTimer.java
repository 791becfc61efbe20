/*
 * Keeps the latest wall-clock time in milliseconds for each request id; recording the same id
 * again overwrites the earlier value.
 */
package com.quararex.sdw.woa.util;

import java.util.HashMap;
import java.util.Map;

public final class RequestTimer {

    private static Map<String, Long> lastRequestTimes = new HashMap<String, Long>();

    public static void recordRequestTime(String requestId) {
        long now = System.currentTimeMillis();
        lastRequestTimes.put(requestId, now);
    }
}
