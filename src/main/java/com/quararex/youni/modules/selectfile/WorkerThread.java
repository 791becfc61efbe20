/*
 * Background thread that calls doWork() repeatedly until quit(), pausing between calls while
 * parked. A subclass calls park() inside doWork; after it returns, the run loop waits on a shared
 * lock until unpark() or quit() notifies it.
 */
package com.quararex.youni.modules.selectfile;

public class WorkerThread extends Thread {

	private static final String TAG = WorkerThread.class.getSimpleName();
	private boolean stopped = false;
	private boolean parked = false;
	private final Object lock = new Object();

	public WorkerThread(String name) {
		super(name);
	}

	public WorkerThread() {
		this("worker-thread");
	}

	public final void quit() {
		synchronized (lock) {
			this.stopped = true;
		}
		// Wakes a parked thread so the loop sees stopped and exits.
		this.unpark();
	}

	public final void park() {
		this.parked = true;
	}

	public final boolean isStopped() {
		return this.stopped;
	}

	public final boolean isParked() {
		return this.parked;
	}

	public final void unpark() {
		if (this.parked) {
			synchronized (lock) {
				this.lock.notify();
				this.parked = false;
			}
		}
	}

	public void doWork() {
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			while (!isStopped()) {
				doWork();
				synchronized (lock) {
					// Checked in a loop, so the thread resumes only once unpark clears parked or
					// quit sets stopped.
					while (isParked() && !isStopped()) {
						lock.wait();
					}
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
