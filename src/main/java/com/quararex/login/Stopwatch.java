package com.quararex.login;

public final class Stopwatch {
	private long startTime;
	private long endTime;

	public static Stopwatch create() {
		return new Stopwatch();
	}

	private Stopwatch() {
	}

	public final Stopwatch start() {
		this.startTime = System.currentTimeMillis();

		return this;
	}

	public final Stopwatch stop() {
		this.endTime = System.currentTimeMillis();

		return this;
	}

	public final long getStartTime() {
		return this.startTime;
	}

	public final long getEndTime() {
		return this.endTime;
	}

	/**
	 * This is only meaningful after both start() and stop() have been called. Without stop() the
	 * result is negative or zero.
	 */
	public final long getElapsedTime() {
		return this.endTime - this.startTime;
	}
}
