package com.mellario.thread;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * A thread that owns its HTTP client and current request, so that another thread can abort the
 * request. Pool threads and download workers are both of this class.
 */
public class DownloadThread extends Thread implements Thread.UncaughtExceptionHandler {

	/**
	 * Volatile because the thread sets it and uncaughtException may read it from elsewhere.
	 */
	public volatile HttpClient client;

	/**
	 * Volatile because abort() reads it from another thread.
	 */
	public volatile HttpRequestBase request;

	public DownloadThread(String name, Runnable target) {
		super(target, name);
	}

	public HttpRequestBase getRequest() {
		return request;
	}

	/**
	 * Aborts the current request, if any.
	 */
	public void abort() {
		// Read once into a local, so the request cannot become null between the check and abort().
		HttpRequestBase r = request;
		if (r != null) {
			r.abort();
		}
	}

	public void cancel() {
		abort();
	}

	/**
	 * Shuts the client down; callers pass a null Throwable to clean up after a request.
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		HttpClient c = client;
		// Cleared before shutdown, so a second call finds null and does nothing.
		client = null;
		if (c != null) {
			c.getConnectionManager().shutdown();
		}
	}
}
