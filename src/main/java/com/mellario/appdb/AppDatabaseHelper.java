/*
 * Creates and upgrades a SQLite schema of two tables: appdownlog, read by DownloadLogDao, and
 * apk_info, read and written by AppInfoDao.
 */
package com.mellario.appdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库访问助手类.
 * 
 */
final class AppDatabaseHelper extends SQLiteOpenHelper {

    AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 3);
    }

    /**
     * Setting DatabaseHolder.databaseCreated tells initAppTable to rebuild apk_info from the
     * installed packages. If either statement throws, the flag stays unset and the error is only
     * printed.
     */
    public final void onCreate(SQLiteDatabase db) {
        String sql = "";
        try {
            sql = "CREATE TABLE IF NOT EXISTS appdownlog (id integer primary key autoincrement,"
                    + "appid INTEGER,threadid INTEGER, downlength INTEGER ,appsize INTEGER ,downlocation INTEGER ,appversion varchar(100) )";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS apk_info(id integer primary key autoincrement,"
                    + "aid INTEGER , packageName varchar(200) , appLable varchar(100), fileSize INTEGER , versionName varchar(100), "
                    + "state varchar(100), stars INTEGER ,path varchar(100),downloadurl varchar(100),appsource INTEGER , versionCode varchar(100))";
            db.execSQL(sql);
            DatabaseHolder.databaseCreated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any version change drops both tables and recreates them, so every stored row is lost.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS apk_info";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS appdownlog";
        db.execSQL(sql);
        onCreate(db);
    }

    static final String DB_NAME = "skyAppStroe.db";
}
