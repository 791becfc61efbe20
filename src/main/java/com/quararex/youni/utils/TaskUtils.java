package com.quararex.youni.utils;

import android.app.Activity;

/**
 * Task helpers.
 */
public final class TaskUtils {

	private TaskUtils() {
	}

	/**
	 * The task's side of a PromiseTask.ActionResult: it hands the result out and settles it when
	 * the work is over.
	 */
	public static final class TaskHandle {
		private final PromiseTask.ActionResult result;

		public TaskHandle() {
			this(null);
		}

		/** The result's callbacks run on the activity's UI thread. */
		public TaskHandle(Activity activity) {
			result = new PromiseTask.ActionResult(activity);
		}

		public PromiseTask.ActionResult getResult() {
			return result;
		}

		public void succeed(Object... values) {
			result.settle(true);
		}

		public void fail() {
			result.settle(false);
		}
	}
}
