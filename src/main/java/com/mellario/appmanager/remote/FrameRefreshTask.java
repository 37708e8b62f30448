/*
 * Runnable that fetches the frame reply again under the given cache key when the cached one is
 * stale; the parsed list is discarded and network errors are only printed.
 */
package com.mellario.appmanager.remote;

import com.mellario.net.NetworkException;

final class FrameRefreshTask implements Runnable {
    private final String frameKey;

    FrameRefreshTask(String frameKey) {
        this.frameKey = frameKey;
    }

	@Override
	public final void run() {
        try {
			FrameLoader.fetchFrames(frameKey);
		} catch (NetworkException e) {
			e.printStackTrace();
		}
	}
}
