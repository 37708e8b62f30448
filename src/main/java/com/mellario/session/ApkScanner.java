package com.mellario.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.net.NetworkException;

/**
 * Background task: run() does the work on a pool thread and sends the result message to this
 * handler on the main looper. States: 0 ready, 1 running, 2 done, 3 failed. Built with a
 * ScanTask, it runs the scan and hands each batch to publishResults. The same instance may be
 * run again.
 */
public class ApkScanner extends Handler implements Runnable {

	/**
	 * Volatile because run() writes it on a pool thread while the main thread reads it.
	 */
	volatile int state = 0;

	public Object result;

	private final ScanTask scanTask;

	public ApkScanner() {
		this(null);
	}

	public ApkScanner(ScanTask scanTask) {
		super(Looper.getMainLooper());
		this.scanTask = scanTask;
	}

	public void run() {
		state = 1;
		try {
			// With a ScanTask, doInBackground is never called.
			result = scanTask != null ? scanTask.scan(this) : doInBackground();
			state = 2;
		} catch (NetworkException e) {
			e.printStackTrace();
			state = 3;
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Only these two exception types are caught; an Error leaves the state at 1 and sends
			// no message.
			state = 3;
		}
		// The message is built after the state is final, so the handler sees 2 or 3.
		Message msg = createMessage();
		// AsyncPage acts only on what Integer.MAX_VALUE.
		sendMessage(msg != null ? msg : obtainMessage(Integer.MAX_VALUE));
	}

	public Object doInBackground() throws NetworkException {
		return loadInBackground();
	}

	public Object loadInBackground() throws NetworkException {
		return null;
	}

	public Message createMessage() {
		return obtainResultMessage();
	}

	public Message obtainResultMessage() {
		return null;
	}

	/**
	 * In scan mode each batch message, and the last one sent once the scan is done, is handed to
	 * publishResults, which releases the waiting scan.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (scanTask != null) {
			scanTask.publishResults();
		}
	}

	public void cancel() {
		if (scanTask != null) {
			scanTask.cancel();
		}
	}

	/**
	 * Drops the result and a result message not yet handled.
	 */
	public void release() {
		// Only messages whose what is Integer.MAX_VALUE are removed; messages with other codes
		// stay queued.
		removeMessages(Integer.MAX_VALUE);
		result = null;
	}

	/**
	 * Called as the task is queued: it counts as running from then on, so a second submission
	 * before it starts is refused by the callers' isRunning checks.
	 */
	public final void queued() {
		// run() sets 1 again when it starts; this only covers the wait in the queue.
		state = 1;
	}

	public void clearResults() {
		result = null;
		// Back to 0, so a later run starts from ready.
		state = 0;
	}

	public int getState() {
		return state;
	}

	public boolean isRunning() {
		return state == 1;
	}

	public boolean isIdle() {
		// True for ready, done and failed alike.
		return state != 1;
	}

	public boolean isDone() {
		return state == 2;
	}

	public boolean isFinished() {
		return state == 2;
	}

	public boolean isCached() {
		return false;
	}

	public boolean isExpired() {
		return false;
	}
}
