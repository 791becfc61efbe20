package com.quararex.common.task;

import android.os.Handler;
import android.os.Looper;

import com.quararex.lib.core.TaskHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on worker threads and hands each result to the task's listener on the main thread.
 */
public final class TaskExecutor {
	private static final TaskExecutor instance = new TaskExecutor();

	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, TaskHandle> running = new HashMap<Integer, TaskHandle>();
	private final Set<String> keys = new HashSet<String>();

	public static TaskExecutor getInstance() {
		return instance;
	}

	/**
	 * With single set, a task whose key is still running is not started again.
	 */
	public static void execute(final TaskHandle task, final String key, boolean single) {
		synchronized (instance) {
			if (single && key != null && !instance.keys.add(key)) {
				return;
			}
			instance.running.put(task.getId(), task);
		}
		instance.pool.execute(new Runnable() {
			@Override
			public void run() {
				Map result;
				try {
					result = task.run();
				} catch (Exception e) {
					result = new HashMap();
					result.put("errcode", Integer.valueOf(-1));
				}
				synchronized (instance) {
					if (instance.running.get(task.getId()) == task) {
						instance.running.remove(task.getId());
					}
					if (key != null) {
						instance.keys.remove(key);
					}
				}
				final Map reply = result;
				if (task.getListener() != null && reply != null) {
					instance.handler.post(new Runnable() {
						@Override
						public void run() {
							task.getListener().handleResult(reply);
						}
					});
				}
			}
		});
	}

	/**
	 * Starts the task again under the id of the one it continues.
	 */
	public static void resumeTask(int id, TaskHandle task) {
		task.setId(id);
		execute(task, null, false);
	}

	public final synchronized TaskHandle getTask(int id) {
		return running.get(id);
	}
}
