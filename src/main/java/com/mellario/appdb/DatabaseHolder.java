/*
 * Holds the single Context, database connection and schema-created flag shared by
 * AppDatabaseHelper, AppInfoDao and DownloadLogDao.
 */
package com.mellario.appdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库连接管理容器.
 * 
 */
public final class DatabaseHolder {

	 static Context context;
	 static SQLiteDatabase database;
	 static boolean databaseCreated = false;

	/**
	 * If opening fails, the database file is deleted and opening is retried once. A second failure
	 * is thrown to the caller.
	 */
	static synchronized void openDatabase() {
		if (database == null || !database.isOpen()) {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			try {
				dbHelper.getWritableDatabase();
			} catch (Exception e) {
				context.deleteDatabase(AppDatabaseHelper.DB_NAME);
				dbHelper = new AppDatabaseHelper(context);
			}
			database = dbHelper.getWritableDatabase();
		}
	}

	static boolean isOpen() {
		openDatabase();
		return database.isOpen() && !database.isReadOnly();
	}
}
