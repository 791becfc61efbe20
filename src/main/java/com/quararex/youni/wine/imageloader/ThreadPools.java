/*
 * Builds the two executors used by ImageLoadScheduler. Both share one factory, which names threads
 * "ImageLoader #n" from a single counter and runs them at minimum priority.
 */
package com.quararex.youni.wine.imageloader;

import android.annotation.SuppressLint;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public final class ThreadPools {
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ImageLoader #" + counter.getAndIncrement());
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}				
	};
	/**
	 * The queues are static and bounded at 1024, so every pool made by the same method shares one
	 * queue. A pool grows past its core size toward 5 threads only once its queue is full, and
	 * beyond that it rejects work.
	 */
	private static final BlockingQueue<Runnable> networkQueue = new LinkedBlockingQueue<Runnable>(1024);
	private static final BlockingQueue<Runnable> localQueue = new LinkedBlockingQueue<Runnable>(1024);
	
	public static ThreadPoolExecutor createNetworkPool() {
	    return new ThreadPoolExecutor(2, 5, 60, TimeUnit.SECONDS, networkQueue, threadFactory);
	}
	
	public static ThreadPoolExecutor createLocalPool() {
	    return new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS, localQueue, threadFactory);
	}	
}
