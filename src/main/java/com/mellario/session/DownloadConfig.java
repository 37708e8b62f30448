package com.mellario.session;

/**
 * Download settings.
 */
public final class DownloadConfig {

	/**
	 * Folder for downloaded apks under the cache root and package name; DownloadJob sets the
	 * package name when it is null.
	 */
	public static String subDir;

	/**
	 * True fetches apks by GET from the download host, false by POST /app/apk.
	 */
	public static boolean directDownload;
}
