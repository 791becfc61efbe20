package com.quararex.youni.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The later result of a task: it succeeds or fails once, and runs the callbacks given for that
 * outcome, also those added after it settled.
 */
public final class PromiseTask {

	private PromiseTask() {
	}

	public interface DoneCallback {
		void run();
	}

	public static final class ActionResult {
		private static final int PENDING = 0;
		private static final int DONE = 1;
		private static final int FAILED = 2;

		/** When set, the callbacks run on its UI thread. */
		private final Activity activity;
		private final List<DoneCallback> doneCallbacks = new ArrayList<DoneCallback>();
		private final List<DoneCallback> failCallbacks = new ArrayList<DoneCallback>();
		private int state = PENDING;

		ActionResult(Activity activity) {
			this.activity = activity;
		}

		public ActionResult done(DoneCallback callback) {
			add(doneCallbacks, DONE, callback);
			return this;
		}

		public ActionResult fail(DoneCallback callback) {
			add(failCallbacks, FAILED, callback);
			return this;
		}

		private void add(List<DoneCallback> callbacks, int outcome, DoneCallback callback) {
			boolean runNow;
			synchronized (this) {
				runNow = state == outcome;
				if (state == PENDING) {
					callbacks.add(callback);
				}
			}
			if (runNow) {
				run(callback);
			}
		}

		/** Settles the result; only the first call counts. */
		void settle(boolean success) {
			List<DoneCallback> callbacks;
			synchronized (this) {
				if (state != PENDING) {
					return;
				}
				state = success ? DONE : FAILED;
				callbacks = new ArrayList<DoneCallback>(success ? doneCallbacks : failCallbacks);
				doneCallbacks.clear();
				failCallbacks.clear();
			}
			for (DoneCallback callback : callbacks) {
				run(callback);
			}
		}

		private void run(final DoneCallback callback) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callback.run();
					}
				});
			} else {
				callback.run();
			}
		}
	}
}
