/*
 * Fetches a session id from the server and caches it in a static field for the whole process.
 * requestSessionId starts the single shared task on AnalyticsTracker only when the network state
 * is non-zero, no id is cached and the task's state is not 1. doInBackground posts the request
 * built by buildSessionRequest and stores the decoded reply. handleMessage calls finish and then
 * passes the cached id to the last callback given.
 */
package com.mellario.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.TextUtils;

import com.mellario.net.HttpUtils;
import com.mellario.net.NetworkException;
import com.mellario.thread.AnalyticsTracker;

import java.io.UnsupportedEncodingException;

/**
 * Session ID正式获取器.
 * 
 */
public final class SessionIdLoader extends BaseSessionTask {

	private static String sessionId;
	private static short platform;

	/**
	 * A call that does not start a fetch leaves the stored callback and platform unchanged, so its
	 * own callback is never invoked.
	 */
	public static void requestSessionId(short type, SessionIdCallback cb) {
		if (HttpUtils.networkState != 0
				&& TextUtils.isEmpty(sessionId)
				&& INSTANCE.getState() != 1) {
			INSTANCE.callback = cb;
			platform = type;
			AnalyticsTracker.execute(INSTANCE);
		}
	}

	public static String getSessionId() {
		// A read of an empty id starts a new fetch with the last platform and callback and still
		// returns the empty value; callers must take the result from the callback.
		if (TextUtils.isEmpty(sessionId)) {
			requestSessionId(platform, INSTANCE.callback);
		}
		return sessionId;
	}

	private static final SessionIdLoader INSTANCE = new SessionIdLoader();

	private SessionIdLoader() {
	}

	private SessionIdCallback callback;

	/**
	 * finish runs before the callback, which receives whatever id is cached; that id is null or
	 * empty when the fetch failed.
	 */
	public final void handleMessage(Message msg) {
		finish();
		if (callback != null) {
			callback.onSessionIdReceived(sessionId);
		}
	}

	/**
	 * A failed fetch or decode leaves sessionId unchanged. The return value is always null.
	 */
	public final Object doInBackground() {
		try {
			byte[] buffer = fetchSessionBytes(platform);
			if (buffer != null) {
				try {
					sessionId = new String(buffer, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Accepts a reply only when the integers at offsets 8 and 12 equal 2000 and 100. The integer
	 * at 16 gives the data length, and the data starts at 20, so a length of 32 copies bytes 20 to
	 * 51. Any exception, including one from a short reply, is printed and yields null.
	 */
	private static byte[] fetchSessionBytes(short platform) throws NetworkException {
		byte[] result = null;
		try {
			final byte[] responseBuffer = HttpUtils.postToServer("/as/sessionId",
					buildSessionRequest(platform));
			if (BufferUtils.readInt(responseBuffer, 8) == 2000
					&& BufferUtils.readInt(responseBuffer, 12) == 100) {
				final int dataLength = BufferUtils.readInt(responseBuffer, 16);
				final byte[] responseData = new byte[dataLength];
				System.arraycopy(responseBuffer, 20, responseData, 0, dataLength);
				result = responseData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Whenever AppLogger.encode returns null, writeBytesField leaves that field out. If this app's
	 * package info cannot be read, the package-name and version fields are omitted and the rest of
	 * the packet is still returned.
	 */
	private static PacketWriter buildSessionRequest(short platform) {
		final PacketWriter packet = new PacketWriter();
		packet.writeBytesField(50, AppLogger.encode(Constants.deviceId));
		packet.writeBytesField(83, AppLogger.encode(Constants.channelId));
		packet.writeBytesField(51, AppLogger.encode(Constants.imsi));

		packet.writeIntField(52, Constants.osVersion);
		packet.writeIntField(53, 0);
		packet.writeCharField(54, (char) Constants.screenWidth);
		packet.writeCharField(55, (char) Constants.screenHeight);

		packet.writeByte(Constants.signature);
		packet.writeIntField(57, Constants.productId);
		packet.writeIntField(58, Constants.productType);
		packet.writeBytesField(59, AppLogger.encode(Constants.manufacturer));
		packet.writeBytesField(60, AppLogger.encode(Constants.model));
		packet.writeIntField(62, Constants.sdkVersion);
		packet.writeIntField(63, Constants.language);
		packet.writeBytesField(64, AppLogger.encode(Constants.carrier));
		packet.writeBytesField(65, AppLogger.encode(Constants.country));
		packet.writeIntField(66, Constants.dpi);

		packet.writeIntField(75, HttpUtils.mobileFlag);
		packet.writeCharField(80, (char) platform);

		packet.writeIntField(0x0600, HttpUtils.currentNetworkType);
		try {
			Context con = Constants.appContext;
			String pkgName = con.getPackageName();
			int pkgVer = con.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
			packet.writeBytesField(2003, AppLogger.encode(pkgName));
			packet.writeIntField(2001, pkgVer);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packet;
	}
}
