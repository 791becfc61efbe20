package com.quararex.login;

/**
 * Lets one login task run at a time; the task that got through calls reset when it is done.
 */
public final class ThrottleGate {
	private static boolean running = false;

	public static synchronized boolean shouldRun() {
		if (running) {
			return false;
		}
		running = true;
		return true;
	}

	public static synchronized void reset() {
		running = false;
	}
}
