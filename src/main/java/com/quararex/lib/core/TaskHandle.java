package com.quararex.lib.core;

import com.quararex.common.task.ResponseListener;

import java.util.Map;

/**
 * A background task of TaskExecutor; it stops early once paused.
 */
public abstract class TaskHandle {
	private int id;
	private volatile boolean paused = false;
	protected final ResponseListener listener;

	protected TaskHandle(ResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on a worker thread and gives the result for the listener.
	 */
	public abstract Map run();

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final void pause() {
		paused = true;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final ResponseListener getListener() {
		return listener;
	}
}
