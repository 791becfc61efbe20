package com.quararex.youni.utils.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work on a background thread with its result handed to the main thread, as AsyncTask does.
 * Subclasses give the work as doInBackground (started with execute) or runInBackground (started
 * with start); onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main
 * thread. A task runs once.
 */
public abstract class BackgroundTask {
	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	private static final AtomicInteger threadCount = new AtomicInteger();

	/** The pool tasks run in unless execute is given another executor. */
	public static final Executor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					return new Thread(r, "BackgroundTask #" + threadCount.incrementAndGet());
				}
			});

	private static Handler mainHandler;

	private volatile TaskStatus status = TaskStatus.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private volatile Thread worker;

	private static synchronized Handler mainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	protected Object doInBackground(Object... params) {
		return runInBackground(params);
	}

	protected Object runInBackground(Object... params) {
		return null;
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(Object result) {
	}

	protected void onProgressUpdate(Object... values) {
	}

	/** Runs on the main thread instead of onPostExecute when the task was cancelled. */
	protected void onCancelled() {
	}

	public final TaskStatus getStatus() {
		return status;
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	/** Marks the task cancelled, interrupting its thread if asked; false if it had finished. */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (status == TaskStatus.FINISHED || !cancelled.compareAndSet(false, true)) {
			return false;
		}
		Thread thread = worker;
		if (mayInterruptIfRunning && thread != null) {
			thread.interrupt();
		}
		return true;
	}

	public final boolean cancel() {
		return cancel(true);
	}

	/** Hands values to onProgressUpdate on the main thread, unless cancelled. */
	protected final void publishProgress(final Object... values) {
		if (!isCancelled()) {
			mainHandler().post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final BackgroundTask execute(Object... params) {
		return execute(executor, params);
	}

	public final BackgroundTask start(Object... params) {
		return execute(executor, params);
	}

	public final BackgroundTask executeOnExecutor(Executor exec, Object... params) {
		return execute(exec, params);
	}

	public final BackgroundTask execute(Executor exec, final Object... params) {
		if (status != TaskStatus.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is "
					+ (status == TaskStatus.RUNNING ? "already running." : "finished."));
		}
		status = TaskStatus.RUNNING;
		onPreExecute();
		exec.execute(new Runnable() {
			public void run() {
				worker = Thread.currentThread();
				Object result = null;
				try {
					if (!isCancelled()) {
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						result = doInBackground(params);
					}
				} finally {
					worker = null;
					Thread.interrupted();
					final Object done = result;
					mainHandler().post(new Runnable() {
						public void run() {
							finish(done);
						}
					});
				}
			}
		});
		return this;
	}

	private void finish(Object result) {
		if (isCancelled()) {
			onCancelled();
		} else {
			onPostExecute(result);
		}
		status = TaskStatus.FINISHED;
	}

	/** Counts the task as finished at once, from its onPostExecute, before that returns. */
	protected final void releaseTask() {
		status = TaskStatus.FINISHED;
	}
}
