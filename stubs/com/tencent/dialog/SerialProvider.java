// Stand-in for the Tencent open SDK's sign-in serial registry (com.tencent.dialog): each sign-in
// done in the browser gets a serial under which its pending request is kept.
package com.tencent.dialog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SerialProvider {
	private static final SerialProvider INSTANCE = new SerialProvider();
	private final AtomicInteger next = new AtomicInteger(1);
	private final Map<String, TokenRequest> requests = new ConcurrentHashMap<String, TokenRequest>();

	public static SerialProvider getInstance() {
		return INSTANCE;
	}

	/** A random key for the token the browser hands back. */
	public static String createTokenKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Keeps the request and returns its serial. */
	public String obtainSerial(TokenRequest request) {
		String serial = String.valueOf(next.getAndIncrement());
		requests.put(serial, request);
		return serial;
	}
}
