package com.quararex.youni.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/** Tests only: the support library's loaders and the app's AsyncTasks, whose pools outlive each test. */
public final class Loaders {
	private Loaders() {
	}

	/**
	 * At a test's start: waits for the loaders and tasks that an earlier test's screens left running, and drops what
	 * they hand to those screens, whose data the reset took away.
	 */
	public static void dropEarlier() throws Exception {
		await();
		for (int i = 0; i < 10; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			} catch (RuntimeException e) {
				// an earlier test's screen, not this test's
			}
		}
	}

	private static void await() throws Exception {
		ThreadPoolExecutor loaders = ReflectionHelpers.getStaticField(
				Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		// and the tasks that the app's own AsyncTasks run, such as the wallet's requests
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1000 && (busy(loaders) || busy(tasks)); i++) {
			Thread.sleep(10);
		}
	}

	private static boolean busy(ThreadPoolExecutor pool) {
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}
}
