/*
 * Sends the app's HTTP requests through Apache HttpClient and records which network the device is
 * on. updateNetworkState sets the static networkState, APN name and mobile type. Every public
 * request method checks networkState first and fails with code 101 when it is 0. createClient and
 * updateProxy use the same fields to pick buffer sizes, timeouts and a default proxy in the shared
 * httpParams. Range downloads and retried posts keep their client and request on the current
 * DownloadThread across calls, while downloadBytes, postToServer and postToMarket each build a
 * client for one call. Failures surface as NetworkException: 101 for no network, 102 for no
 * response, 100 for a bad or short body, and otherwise the HTTP status.
 */
package com.mellario.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mellario.session.PacketWriter;
import com.mellario.thread.DownloadThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Http连接相关操作
 */
public final class HttpUtils {

	/** 移动网络时为1，WiFi时为0 */
	public static char mobileFlag;

	/** 当前移动网络的类型 */
	public static int mobileNetworkType = 0;

	/** 当前网络类型 */
	public static int currentNetworkType;

	/** 是否使用域名服务地址 默认域名方式 */
	public static boolean useDomain = true;

	/** 服务器域名地址 */
	public static String serverHost = "mobile.store.example";

	/** 服务器IP地址 */
	public static String serverIp = "203.0.113.10";

	/** 市场服务域名地址 */
	public static String marketHost = "market.store.example";

	/** 服务器域名端口 */
	public static int serverPort = 8888;

	/** 服务器IP端口 */
	public static int serverIpPort = 10252;

	/** 市场服务端口 */
	public static int marketPort = 8888;

	/** 下载站点地址 */
	public static String downloadHost = "dl.store.example";

	/** 下载站点端口 */
	public static int downloadPort = 8889;

	/**
	 * Lowercased APN from the active mobile network's extra info, read by isProxyNetwork. It is
	 * null on WiFi and keeps its old value when a mobile network reports no extra info.
	 */
	public static String apnName = "";

	/**
	 * 0 means no connected network, 1 mobile and 2 WiFi, as set by updateNetworkState.
	 */
	public static int networkState = 0;

	private static final ConcurrentHashMap<String, String> hostCache = new ConcurrentHashMap<String, String>();

	/**
	 * 网络重试策略
	 */
	private static DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(0, false);

	/**
	 * Shared by every client createClient builds. updateNetworkState, updateProxy and createClient
	 * change its proxy, socket buffer size and connection timeout in place, so a change reaches
	 * the clients created after it.
	 */
	private static HttpParams httpParams;
	static {
		// Sets a 15 s read timeout, HTTP/1.1 and UTF-8 as the content charset.
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		params.setParameter("Accept", "*/*");
		params.setParameter("User-Agent", "Android");
		params.setParameter("Accept-Language", "zh-CN");
		params.setParameter("Connection", "Keep-Alive");
		params.setParameter("Sky-Content-Version", Integer.toString(1));
		params.setParameter("Content-Type", "application/octet-stream");
		params.setParameter("Pragma", "no-cache");
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "utf-8");
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpParams = params;
	}

	/**
	 * 获取文件长度
	 */
	public static int getFileLength(String action, int appId, int versionCode, String downloadUrl, String downloadDir) throws NetworkException {
		// A state of 0 means the last updateNetworkState call found no connection, so no request
		// is attempted.
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		String url = resolveUrl(action, downloadHost, downloadPort);
		// Only bytes 0-1023 are requested, because the total size is taken from the Content-Range
		// header and not from the body.
		HttpResponse httpResponse = executeRangeGet(appId, versionCode, url, 0, 1024, downloadUrl, downloadDir);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			int totalLength = 0;// 总长度
			Header[] headers = httpResponse.getAllHeaders();
			String key = null;
			for (Header header : headers) {
				key = header.getName();
				if (key != null && "Content-Range".equals(key)) {
					String value = header.getValue();
					// The total follows the last slash, so "bytes 0-1023/52000" gives 52000. A
					// response with no Content-Range header, such as a plain 200, leaves the
					// result at 0.
					totalLength = Integer.parseInt(value.substring(value.lastIndexOf("/") + 1));
					break;
				}
			}
			return totalLength;
		} else {
			throw new NetworkException(statusCode);
		}
	}

	/**
	 * 获取一段字节流
	 */
	public static InputStream downloadStream(String action, int appId, int versionCode, int startByte, int endByte, String downloadUrl, String downloadPath) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		String url = resolveUrl(action, downloadHost, downloadPort);
		HttpResponse httpResponse = executeRangeGet(appId, versionCode, url, startByte, endByte, downloadUrl, downloadPath);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			HttpEntity entity = httpResponse.getEntity();
			// A chunk after the first must carry exactly the bytes asked for: start 1024 and end
			// 2047 need a Content-Length of 1024. A chunk from byte 0 is not checked.
			if (startByte > 0 && (endByte - startByte + 1 != entity.getContentLength()))// 取到的数据块有问题
			{
				throw new NetworkException(100);
			}

			try {
				// The stream belongs to the response on this thread's client, and the caller reads
				// it from there.
				return entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetworkException(100);
			}
		} else {
			throw new NetworkException(statusCode);
		}
	}

	/**
	 * 完整的URL
	 */
	private static String resolveUrl(String action, String host, int port) {
		String url = null;
		synchronized (hostCache) {
			// Lookup and fill happen under one lock, so two threads asking for the same host and
			// port build the entry once.
			url = hostCache.get(host + port);
			if (isEmpty(url)) {
				synchronized (hostCache) {
					StringBuilder sb = new StringBuilder();
					sb.append("http://");
					// isEmpty(null) is true, so the host itself goes into the URL.
					String ip = isEmpty(null) ? host : null;
					sb.append(ip);
					sb.append(":");
					sb.append(port);
					hostCache.put(host + port, sb.toString());
				}
				url = hostCache.get(host + port);
			}
			url += action;
		}
		return url;
	}

	/**
	 * 下载指定url
	 */
	private static HttpResponse executeRangeGet(int appId, int versionCode, String url, int startByte, int endByte, String downloadUrl, String downloadDir) throws NetworkException {
		HttpResponse httpResponse = null;
		// The caller must run on a DownloadThread, and any other thread fails here with
		// ClassCastException. Client and request live in that thread's fields so they persist
		// across calls and the request's abort flag can be checked.
		DownloadThread thread = (DownloadThread) Thread.currentThread();
		// With no explicit URL, one is built as url/appId/versionCode[/downloadDir]. For example,
		// appId 12, versionCode 3 and dir "apk" add "/12/3/apk" after the action.
		if (isEmpty(downloadUrl)) {
			StringBuilder sb = new StringBuilder(url);
			sb.append("/");
			sb.append(appId);
			sb.append("/");
			sb.append(versionCode);
			if (!isEmpty(downloadDir)) {
				sb.append("/");
				sb.append(downloadDir);
			}
			downloadUrl = sb.toString();
		}
		boolean abort = false;
		int i = 0;
		// Allows two attempts, and only a caught exception counts as one.
		while (i < 2) {
			try {
				abort = false;
				// The thread's client is reused across calls and is rebuilt only after a failed
				// attempt dropped it.
				if (thread.client == null) {
					thread.client = createClient();
				}
				thread.request = new HttpGet(downloadUrl);
				// The Range header is sent for any range with end at least start (a one-byte range
				// too); endByte 0, as in 0..0, fetches the whole file.
				if (endByte > 0 && startByte >= 0 && endByte >= startByte) {
					thread.request.addHeader("Range", "bytes=" + startByte + "-" + endByte);
				}
				httpResponse = thread.client.execute(thread.request);
				if (httpResponse != null) {
					return httpResponse;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// After a DNS failure on a WAP APN this installs the carrier proxy before the next
				// attempt.
				updateProxy(ex);
				i++;
				if (thread.request.isAborted()) {
					abort = true;
					break;
				} else {
					// A failure that was not an abort shuts the connection manager down and drops
					// the client, so the next attempt starts on a fresh client after a one-second
					// pause.
					if (thread.client != null) {
						thread.client.getConnectionManager().shutdown();
					}
					thread.client = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// After an abort the thread's client is cleared, so its next call builds a new one.
		if (abort) {
			thread.client = null;
		}
		throw new NetworkException(102);
	}

	/**
	 * 请求指定url
	 */
	private static HttpResponse executeGet(HttpClient client, String url) throws NetworkException {
		HttpResponse httpResponse = null;
		HttpGet requestGet = null;
		int i = 0;
		// Permits a single attempt: a failure raises i to 1, waits one second and then falls
		// through to code 102.
		while (i <= 0) {
			try {
				requestGet = new HttpGet(url);
				// The caller's client is used and is not shut down here; downloadBytes does that.
				httpResponse = client.execute(requestGet);
				if (httpResponse != null) {
					return httpResponse;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				updateProxy(ex);
				i++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		throw new NetworkException(102);
	}

	/**
	 * Request methods see a network change only after this runs.
	 */
	public static void updateNetworkState(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reset first, so with no active or connecting network the state stays 0 and requests fail
		// with 101.
		networkState = 0;
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
				try {
					// Any network whose type name is not "wifi" is treated as mobile.
					if (activeNetInfo.getTypeName().toLowerCase().equals("wifi")) {
						networkState = 2;
						// Clearing the APN makes isProxyNetwork false on WiFi.
						apnName = null;
						mobileFlag = 0;
						currentNetworkType = -1;
					} else {
						networkState = 1;
						final String extraInfo = activeNetInfo.getExtraInfo();
						if (extraInfo != null) {
							apnName = extraInfo.toLowerCase();
						}
						mobileFlag = 1;
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							// Both type fields take the telephony network type, one of
							// TelephonyManager's NETWORK_TYPE values.
							mobileNetworkType = currentNetworkType = telephonyManager.getNetworkType();
						}
					}
				} catch (Exception ex) {
					// Errors here are only logged, and networkState keeps what was set before the
					// failure. That is 0 if the type name could not be read.
					ex.printStackTrace();
				}
				// Removing the proxy here undoes one that updateProxy added while on a WAP APN.
				if (!isProxyNetwork()) {
					httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
				}
			}
		}
	}

	/**
	 * 更新网络线路设置
	 */
	private static void updateProxy(Exception ex) {
		// On a non-WAP network any default proxy is removed. On a WAP APN only an
		// UnknownHostException adds the proxy, and other errors leave the route as it was.
		if (!isProxyNetwork()) {
			httpParams.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		} else {
			if (ex instanceof UnknownHostException) {
				// 设置默认http代理为 10.0.0.172:80
				final HttpHost httpHost = new HttpHost("10.0.0.172", 80);
				httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
			}
		}
	}

	/**
	 * True only for state 1; WiFi (2) and no network (0) both give false.
	 */
	public static boolean isMobileNetwork() {
		return networkState == 1;
	}

	public static byte[] downloadBytes(String url) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		// Builds its own client, so no DownloadThread is needed. Once a response arrives the
		// client is shut down, after either a good or a bad status.
		DefaultHttpClient httpClient = createClient();
		HttpResponse httpResponse = executeGet(httpClient, url);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Both 200 and 206 count as success.
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			HttpEntity entity = httpResponse.getEntity();

			try {
				return readEntity(entity);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetworkException(100);
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		} else {
			httpClient.getConnectionManager().shutdown();
			throw new NetworkException(statusCode);
		}
	}

	public static byte[] postWithRetry(String action, PacketWriter writer) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		String url = resolveUrl(action, getServerHost(), getServerPort());
		// Posts through the thread's reusable client with up to two attempts, and that client
		// stays open afterwards.
		HttpResponse httpResponse = executePost(url, writer);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity entity = httpResponse.getEntity();
			try {
				// A NetworkException from readEntity passes through with its own code, and any
				// other error becomes 100.
				return readEntity(entity);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof NetworkException) {
					throw (NetworkException) e;
				} else {
					throw new NetworkException(100);
				}
			}
		} else {
			throw new NetworkException(statusCode);
		}
	}

	private static byte[] readEntity(HttpEntity entity) throws IOException, NetworkException {
		// Callers turn this into 100 (postWithRetry, downloadBytes) or 102 (postToServer,
		// postToMarket).
		if (entity == null) {
			throw new NullPointerException();
		}
		InputStream inputStream = entity.getContent();
		long declaredLen = entity.getContentLength();
		// The body must declare its length. An unknown length (-1, as with chunked transfer) or
		// one above the int range is rejected with 100 after the stream is closed.
		if (declaredLen < 0 || declaredLen > Integer.MAX_VALUE) {
			inputStream.close();
			throw new NetworkException(100);
		}
		int contentLen = (int) declaredLen;
		byte[] chunk = new byte[8192];
		// Starts at most one chunk large: 300 bytes for a 300-byte body, 8192 for anything bigger.
		ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(contentLen, chunk.length));
		int readLen = 0, totalLen = 0;
		boolean reading = true;
		try {
			// A read error stops the loop; a body shorter than its declared length is an error.
			while (reading && totalLen < contentLen) {
				try {
					// Never asks past the declared length: for 20000 bytes the reads request 8192,
					// 8192 and then 3616.
					readLen = inputStream.read(chunk, 0, Math.min(chunk.length, contentLen - totalLen));
					if (readLen == -1) {
						break;
					}
					output.write(chunk, 0, readLen);
					totalLen += readLen;
				} catch (Exception e) {
					e.printStackTrace();
					reading = false;
				}
			}
		} finally {
			inputStream.close();
		}
		// For example, 20000 declared but the stream ending at 15000 gives 100. A zero-length body
		// skips the loop and returns an empty array.
		if (totalLen < contentLen) {
			throw new NetworkException(100);
		}
		return output.toByteArray();
	}

	private static DefaultHttpClient createClient() {
		// WiFi gets a 64 KB socket buffer and a 10 s connect timeout. Mobile gets 16 KB, halved to
		// 8 KB on a WAP APN, and 20 s.
		if (networkState == 2) {
			httpParams.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 64 * 1024);// 设定socket传输数据的缓冲区大小
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
		} else {
			httpParams.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 16 * 1024 / (isProxyNetwork() ? 2 : 1));
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);// 设置连接超时时间为20秒
		}
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		// retryHandler allows zero retries, so HttpClient itself never resends. Repeats come only
		// from the loops in executeRangeGet and executePost.
		httpClient.setHttpRequestRetryHandler(retryHandler);
		return httpClient;
	}

	private static boolean isEmpty(String url) {
		return url == null || url.length() == 0;
	}

	/**
	 * Http消息发送，接受
	 */
	public static byte[] postToServer(String action, PacketWriter entity) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		String url = resolveUrl(action, getServerHost(), getServerPort());
		// A client is built for each call and shut down in the finally block after the request.
		DefaultHttpClient httpClient = createClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.removeHeaders("Transfer-Encoding");
		entity.setContentLength(entity.getContentLength());
		httpPost.setEntity(entity);
		try {
			// A non-200 status throws inside the try and the catch rethrows it unchanged. Any
			// other error, including a null response entity, becomes 102.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity responseEntity = httpResponse.getEntity();
				return readEntity(responseEntity);
			} else {
				throw new NetworkException(statusCode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof NetworkException) {
				throw (NetworkException) ex;
			}
			throw new NetworkException(102);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * 服务器地址，默认域名
	 */
	private static String getServerHost() {
		// useDomain picks the domain name or the IP address.
		return useDomain ? serverHost : serverIp;
	}

	public static byte[] postToMarket(String action, PacketWriter entity) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		// With useDomain off, the market request goes to this literal address and port 10160
		// rather than serverIp and serverIpPort.
		String url = resolveUrl(action, useDomain ? marketHost : "203.0.113.10", useDomain ? marketPort : 10160);
		DefaultHttpClient httpClient = createClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.removeHeaders("Transfer-Encoding");
		entity.setContentLength(entity.getContentLength());
		httpPost.setEntity(entity);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity responseEntity = httpResponse.getEntity();
				return readEntity(responseEntity);
			} else {
				throw new NetworkException(statusCode);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex instanceof NetworkException) {
				throw (NetworkException) ex;
			}
			throw new NetworkException(102);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * 服务器地址端口，默认域名
	 */
	private static int getServerPort() {
		return useDomain ? serverPort : serverIpPort;
	}

	public static InputStream postForStream(String action, PacketWriter writer) throws NetworkException {
		if (networkState == 0) {
			throw new NetworkException(101);
		}
		String url = resolveUrl(action, getServerHost(), getServerPort());
		// The thread's client stays open so the caller can read the returned stream. Unlike
		// readEntity, the body length is not checked.
		HttpResponse httpResponse = executePost(url, writer);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity entity = httpResponse.getEntity();
			try {
				return entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetworkException(100);
			}
		} else {
			throw new NetworkException(statusCode);
		}
	}

	private static HttpResponse executePost(String url, PacketWriter content) throws NetworkException {
		// Works like executeRangeGet, with up to two attempts on the thread's client, but with no
		// pause between them. The same PacketWriter is attached to each new HttpPost.
		DownloadThread thread = (DownloadThread) Thread.currentThread();
		boolean abort = false;
		int i = 0;
		while (i < 2) {
			try {
				abort = false;
				if (thread.client == null) {
					thread.client = createClient();
				}
				thread.request = new HttpPost(url);
				thread.request.removeHeaders("Transfer-Encoding");
				content.setContentLength(content.getContentLength());
				((HttpPost) thread.request).setEntity(content);
				HttpResponse httpResponse = thread.client.execute(thread.request);
				if (httpResponse != null) {
					return httpResponse;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				updateProxy(ex);
				i++;
				// An aborted request ends the attempts at once.
				if (thread.request.isAborted()) {
					abort = true;
					break;
				} else {
					if (thread.client != null) {
						thread.client.getConnectionManager().shutdown();
					}
					thread.client = null;
				}
			}
		}
		// After an abort the client field is cleared, so the thread's next call builds a new
		// client.
		if (abort) {
			thread.client = null;
		}
		throw new NetworkException(102);
	}

	/**
	 * True only for APN "uniwap" or "3gwap" in any letter case. A null apnName, as on WiFi, gives
	 * false.
	 */
	private static boolean isProxyNetwork() {
		return "uniwap".equalsIgnoreCase(apnName)
				|| "3gwap".equalsIgnoreCase(apnName);
	}
}
