/*
 * Reads and clears per-app rows of the appdownlog table through the connection in DatabaseHolder.
 * getInstance must run first so that a Context is set.
 */
package com.mellario.appdb;

import android.content.Context;
import android.database.Cursor;

/**
 * 下载数据访问对象.
 * 
 */
final class DownloadLogDao {

	private static DownloadLogDao instance;

	private DownloadLogDao() {
		if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
			DatabaseHolder.openDatabase();
		}
	}

	/**
	 * Sums downlength over every row for the app id, so several rows for one app add together:
	 * rows of 100, 200 and 50 give 350. Returns 0 when there are no rows or the database is not
	 * writable.
	 */
	public static int getDownloadedLength(int appid) {
		Cursor cursor;
		int downloadedBytes;
		downloadedBytes = 0;

		if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
			DatabaseHolder.openDatabase();
		}

		boolean databaseWritable = false;
		if (!DatabaseHolder.database.isReadOnly()) {
			databaseWritable = DatabaseHolder.database.isOpen();
		}
		if (databaseWritable) {
			cursor = DatabaseHolder.database.rawQuery("select downlength from " + "appdownlog"
					+ " where " + "appid" + "=?", new String[] { Integer.toString(appid) });
			int length;
			for (length = 0; cursor.moveToNext(); length += cursor.getInt(0)) {
			}

			downloadedBytes = length;
			cursor.close();
		}

		return downloadedBytes;
	}

	public static final synchronized DownloadLogDao getInstance(Context context) {
		if (DatabaseHolder.context == null) {
			DatabaseHolder.context = context;
		}
		if (instance == null) {
			instance = new DownloadLogDao();
		}
		return instance;
	}

	/**
	 * Deletes every appdownlog row for the id. Nothing happens when the database is read-only or
	 * closed.
	 */
	public static void deleteDownloadLog(int appId) {
		if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
			DatabaseHolder.openDatabase();
		}

		boolean databaseWritable = false;
		if (!DatabaseHolder.database.isReadOnly()) {
			databaseWritable = DatabaseHolder.database.isOpen();
		}
		if (databaseWritable) {
			DatabaseHolder.database.execSQL("delete from " + "appdownlog" + " where " + "appid" + "=?",
					new Object[] { appId });
		}
	}

}
