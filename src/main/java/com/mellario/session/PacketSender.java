package com.mellario.session;

import android.content.Context;
import android.text.TextUtils;

import com.mellario.net.HttpUtils;
import com.mellario.net.NetworkException;
import com.mellario.thread.AnalyticsTracker;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends report packets to getUrlPath() on the main server. send() only queues; run() posts the
 * queue on a pool thread and keeps a packet whose post failed for the next run.
 */
public abstract class PacketSender implements Runnable {

	/**
	 * Shared by all senders, since DataReporter makes a new sender for each call.
	 */
	private static final ConcurrentLinkedQueue<PacketWriter> queue = new ConcurrentLinkedQueue<PacketWriter>();

	/**
	 * Static, so only one sender drains the shared queue at a time; two drains at once would post
	 * the same head packet twice.
	 */
	private static final Object lock = new Object();

	public PacketSender(Context context) {
	}

	protected abstract String getAppId();

	protected abstract String getUrlPath();

	/**
	 * Null while there is no session id, so nothing is sent before the session starts.
	 */
	public final PacketWriter createPacket(int type, JSONObject json) {
		String sessionId = SessionIdLoader.getSessionId();
		if (TextUtils.isEmpty(sessionId)) {
			return null;
		}
		// Fields: 100 session id, 700 report type, 701 app id, 702 JSON text.
		PacketWriter packet = new PacketWriter();
		packet.writeBytesField(100, StringEncoder.encode(sessionId));
		packet.writeIntField(700, type);
		packet.writeBytesField(701, StringEncoder.encode(getAppId()));
		// json must not be null.
		packet.writeBytesField(702, StringEncoder.encode(json.toString()));
		return packet;
	}

	public final void send(PacketWriter packet) {
		queue.add(packet);
		AnalyticsTracker.execute(this);
	}

	public void run() {
		synchronized (lock) {
			PacketWriter packet;
			// Peek, not poll: a packet whose post fails stays at the head, and the return leaves
			// later packets for the next run, so the order is kept.
			while ((packet = queue.peek()) != null) {
				try {
					HttpUtils.postToServer(getUrlPath(), packet);
				} catch (NetworkException e) {
					e.printStackTrace();
					return;
				}
				// Only the thread holding the lock removes packets, so this removes exactly the
				// packet just posted.
				queue.poll();
			}
		}
	}
}
