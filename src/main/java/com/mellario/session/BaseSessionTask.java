package com.mellario.session;

/**
 * The session id task: an ApkScanner whose handler ends the run with finish().
 */
class BaseSessionTask extends ApkScanner {

	/**
	 * Marks the task done, so getState() no longer reports it running.
	 */
	final void finish() {
		// Sets state 2 directly; result is left as it is.
		state = 2;
	}
}
