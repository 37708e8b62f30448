/*
 * Receives the fetched session id, which may still be null or empty when the fetch failed.
 */
package com.mellario.session;

/**
 * Session ID获取结果回调.
 * 
 */
public interface SessionIdCallback {

	void onSessionIdReceived(String sessionId);
}
