package com.mellario.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool. Its threads are DownloadThreads, and execute() queues each Runnable as it is,
 * so remove() finds it.
 */
public final class ThreadPool extends ThreadPoolExecutor {

	ThreadPool() {
		// Core size equals max size and the queue is unbounded, so at most 5 threads run and
		// further tasks wait in order.
		super(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
			private int count;

			public Thread newThread(Runnable r) {
				return new DownloadThread("pool_" + (++count), r);
			}
		});
		// Core threads also end after 60 s idle, so an idle pool holds no threads.
		allowCoreThreadTimeOut(true);
	}
}
