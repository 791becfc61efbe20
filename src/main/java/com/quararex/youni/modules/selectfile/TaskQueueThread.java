/*
 * Runs queued tasks one at a time on a background thread, passing each task to its own callback.
 * doWork parks the thread when the queue is empty, and enqueue adds a task and wakes a parked
 * thread.
 */
package com.quararex.youni.modules.selectfile;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskQueueThread extends WorkerThread {

	public static final String TAG = TaskQueueThread.class.getSimpleName();

	public interface TaskCallback {
		public void onTask(Task task);
	}

	public static final class Task {
		public TaskCallback callback;
		public int type;
		public Object payload;
	}

	public TaskQueueThread(String name) {
		super(name);
	}

	public TaskQueueThread() {
		this("queueed-worker-thread");
	}

	private ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<Task>();

	@Override
	public final void doWork() {
		Task task = tasks.poll();
		if (task == null) {
			// Empty queue: the run loop waits until enqueue or quit unparks it.
			park();
		} else {
			TaskCallback callback = task.callback;
			if (null != callback) {
				try {
					callback.onTask(task);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void enqueue(Task task) {
		if (null != task) {
			tasks.add(task);
		}
		if (this.isParked()) {
			this.unpark();
		}
	}

	public final void clear() {
		tasks.clear();
	}
}
