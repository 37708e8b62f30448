package com.mellario.thread;

import com.mellario.session.ApkScanner;
import com.mellario.session.PacketSender;

/**
 * Runs background work on the shared ThreadPool.
 */
public final class AnalyticsTracker {

	private static final ThreadPool pool = new ThreadPool();

	/**
	 * The last report sender handed in, run again by flush().
	 */
	private static PacketSender sender;

	public static ThreadPool getThreadPool() {
		return pool;
	}

	public static void execute(Runnable r) {
		// The scanner is marked running before it is queued, so isRunning is already true while it
		// waits.
		if (r instanceof ApkScanner) {
			((ApkScanner) r).queued();
		}
		pool.execute(r);
	}

	/**
	 * Sends the queued reports.
	 */
	public static void track(PacketSender s) {
		// The queue is shared by all senders, so flush() running this one instance posts every
		// sender's packets.
		sender = s;
		execute(s);
	}

	/**
	 * Sends any reports still queued; the pool keeps running.
	 */
	public static void flush() {
		if (sender != null) {
			execute(sender);
		}
	}
}
