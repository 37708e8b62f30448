package com.mellario.session;

import android.os.Handler;
import android.os.Message;

/**
 * Work that an ApkScanner runs: scan on the worker thread, publishResults on the handler thread.
 */
public interface ScanTask {

	/**
	 * The message scan sends to the handler for each batch.
	 */
	Message newMessage();

	/**
	 * Runs on the pool thread; its return value becomes the ApkScanner's result.
	 */
	Object scan(Handler handler);

	/**
	 * Called from ApkScanner.cancel, on the caller's thread.
	 */
	void cancel();

	void publishResults();
}
