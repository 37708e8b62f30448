package com.mellario.session;

/**
 * Called once no download is left.
 */
public final class IdleMonitor {

	/**
	 * Nothing in the app starts a monitor, so there is nothing to stop.
	 */
	public static void stop() {
	}
}
