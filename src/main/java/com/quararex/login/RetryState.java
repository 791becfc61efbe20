package com.quararex.login;

/**
 * One stored log message and how often sending it failed.
 */
public final class RetryState {
	private int id;
	private String bodyContent;
	private int trySendTimes;

	public final void setId(int id) {
		this.id = id;
	}

	public final void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public final void setTrySendTimes(int trySendTimes) {
		this.trySendTimes = trySendTimes;
	}

	public final int getStatus() {
		return id;
	}

	public final String getMessage() {
		return bodyContent;
	}

	/**
	 * A message is dropped after three failed sends.
	 */
	public final boolean canRetry() {
		return trySendTimes < 3;
	}

	public final String toString() {
		return id + ":" + trySendTimes;
	}
}
