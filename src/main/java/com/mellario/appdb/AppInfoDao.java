/*
 * Keeps the apk_info table in step with the in-memory TaskRegistry and TaskManager. getInstance
 * must be called first so that DatabaseHolder has a Context. initAppTable then either fills the
 * table from installed non-system packages on first run, or reloads its rows, queues unfinished
 * downloads and reconciles the rows with the device through syncInstalledApps. saveApp, updateApp
 * and deleteApp write single rows keyed by package name, version name and version code, where an
 * empty version name is stored and matched as "1.0". All methods share the one connection held in
 * DatabaseHolder.
 */
package com.mellario.appdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.mellario.cache.CacheManager;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;
import com.mellario.task.TaskRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用程序数据访问对象.
 * 
 */
public final class AppInfoDao {

    private static AppInfoDao instance;

    private AppInfoDao() {
        if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
            DatabaseHolder.openDatabase();
        }
    }

    /**
     * Only the first Context passed in reaches DatabaseHolder; later calls keep it. The
     * singleton's constructor opens the database if it is closed.
     */
    public final static synchronized AppInfoDao getInstance(Context context) {
        if (DatabaseHolder.context == null) {
            DatabaseHolder.context = context;
        }
        if (instance == null) {
            instance = new AppInfoDao();
        }
        return instance;
    }

    /**
     * Returns null when no row matches. When several rows match, each one overwrites the fields in
     * turn, so the last row read wins. For example, pkgName "a.b", versionName null and
     * versionCode 12 bind as ("a.b", "1.0", "12").
     */
    private static DownloadTask queryApp(String pkgName, String versionName, int versionCode) {
        DownloadTask task = null;
        Cursor cur = null;
        try {
            // Uses the same default as insertApp and updateRecord, so a task with no version name
            // finds the row they wrote.
            if (TextUtils.isEmpty(versionName)) {
                versionName = "1.0";
            }
            cur = DatabaseHolder.database.rawQuery("select aid,appLable,fileSize,state,stars,path,downloadurl,appsource from apk_info where packageName = ? and versionName = ? and versionCode = ?", new String[] { pkgName, versionName, Integer.toString(versionCode) });
            while (cur != null && cur.moveToNext()) {
                if (task == null) {
                    task = new DownloadTask();
                    task.packageName = pkgName;
                    task.versionName = versionName;
                    task.versionCode = versionCode;
                }
                task.id = cur.getInt(0);
                task.appName = cur.getString(1);
                task.totalBytes = cur.getInt(2);
                task.setStatus(cur.getInt(3));
                task.stars = (byte) cur.getInt(4);
                task.apkPath = cur.getString(5);
                task.downloadUrl = cur.getString(6);
                task.appSource = cur.getInt(7);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return task;
    }

    /**
     * Each installed package other than this app that has no entry in TaskRegistry.tasksByName
     * gets a status-6 task with id -1, which is registered and inserted into apk_info. Each
     * registered task whose package is not installed is then removed from the registry, along with
     * its status-6 rows. Unlike the first-run scan in initAppTable, this method does not skip
     * system packages.
     */
    private static void syncInstalledApps(Context context, TaskRegistry registry) {
        final PackageManager pm = context.getPackageManager();
        final String selfPackageName = context.getPackageName();
        final List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        Map<String, PackageInfo> installedPkgs = new HashMap<String, PackageInfo>();
        for (PackageInfo pInfo : packageInfos) {
            final String pkgName = pInfo.packageName;
            if (!selfPackageName.equals(pkgName)) {
                installedPkgs.put(pkgName, pInfo);
                if (!TaskRegistry.tasksByName.containsKey(pkgName)) {
                    DownloadTask task = new DownloadTask();
                    // The size comes from the package's source file. A missing or empty file gives
                    // 0, and the package is skipped.
                    task.totalBytes = (int) new File(pInfo.applicationInfo.sourceDir).length();
                    if (task.totalBytes <= 0) {
                        continue;
                    }
                    task.id = -1;
                    task.appName = pInfo.applicationInfo.loadLabel(pm).toString();
                    task.versionName = pInfo.versionName;
                    task.versionCode = pInfo.versionCode;
                    task.packageName = pInfo.packageName;
                    task.setStatus(6);
                    registry.registerTask(task, false);
                    insertApp(task);
                }
            }
        }
        // Names are gathered first and removed in a second loop, so the registry is not changed
        // while its task list is being iterated.
        List<String> notInstalledTasks = new ArrayList<String>();
        for (DownloadTask task : TaskRegistry.getInstance().getTasks()) {
            final String pkgName = task.packageName;
            if (!installedPkgs.containsKey(pkgName)) {
                notInstalledTasks.add(pkgName);
            }
        }
        for (final String pkgName : notInstalledTasks) {
            registry.removeTaskByName(pkgName);
            // Only rows in state 6 are deleted, so rows in other states stay in apk_info even
            // though the registry entry is gone.
            deleteUninstalledRows(pkgName);
        }
    }

    /**
     * Deletes a package's status-6 rows inside a transaction. Nothing happens when the connection
     * is read-only or closed.
     */
    public static void removeUninstalledApp(String pkgName) {
        if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
            DatabaseHolder.openDatabase();
        }
        boolean databaseWritable = false;
        if (!DatabaseHolder.database.isReadOnly()) {
            databaseWritable = DatabaseHolder.database.isOpen();
        }
        if (databaseWritable) {
            DatabaseHolder.database.beginTransaction();
            try {
                deleteUninstalledRows(pkgName);
                DatabaseHolder.database.setTransactionSuccessful();
            } finally {
                DatabaseHolder.database.endTransaction();
            }
        }
    }

    /**
     * Upserts one row: queryApp decides between updateRecord and insertApp, and the lookup and the
     * write run in the same transaction. Nothing is written when the database is not writable.
     */
    public final static void saveApp(DownloadTask task) {
        if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
            DatabaseHolder.openDatabase();
        }
        boolean databaseWritable = false;
        if (!DatabaseHolder.database.isReadOnly()) {
            databaseWritable = DatabaseHolder.database.isOpen();
        }
        if (databaseWritable) {
            DatabaseHolder.database.beginTransaction();
            try {
                if (queryApp(task.packageName, task.versionName, task.versionCode) != null) {
                    updateRecord(task);
                } else {
                    insertApp(task);
                }
                DatabaseHolder.database.setTransactionSuccessful();
            } finally {
                DatabaseHolder.database.endTransaction();
            }
        }
    }

    /**
     * Rebuilds TaskRegistry and TaskManager and returns true on success. Both are cleared before
     * any reading, so a failure part-way leaves them holding only what was loaded so far. Any
     * exception is printed and gives false; this includes one from endTransaction in the finally
     * block, which overrides an earlier true.
     */
    public static boolean initAppTable() {
        Cursor cur = null;
        try {
            if (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen()) {
                DatabaseHolder.openDatabase();
            }
            boolean databaseWritable = false;
            if (!DatabaseHolder.database.isReadOnly()) {
                databaseWritable = DatabaseHolder.database.isOpen();
            }
            if (databaseWritable) {
                final TaskManager taskMgr = TaskManager.getInstance();
                final TaskRegistry registry = TaskRegistry.getInstance();
                taskMgr.clear();
                registry.clear();
                // The transaction spans both branches and ends in the finally block. It is marked
                // successful only after the chosen branch completes, so a failure rolls back every
                // insert made here.
                DatabaseHolder.database.beginTransaction();
                final String selfPackageName = DatabaseHolder.context.getPackageName();
                final SharedPreferences pref = DatabaseHolder.context.getSharedPreferences("INSTALL", 0);
                final boolean initiated = pref.getBoolean("init", false);
                // A freshly created schema, or an unset "init" key in the INSTALL preferences,
                // triggers the scan of installed packages. Clearing databaseCreated sends later
                // calls to the reload branch once "init" is stored.
                if (DatabaseHolder.databaseCreated || !initiated) {
                    DatabaseHolder.databaseCreated = false;

                    Context context = DatabaseHolder.context;
                    final PackageManager pm = context.getPackageManager();
                    final List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
                    for (PackageInfo pInfo : packageInfos) {
                        final int flags = pInfo.applicationInfo.flags;
                        // System packages and this app are never added to the table in this
                        // branch.
                        if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0 || selfPackageName.equals(pInfo.packageName)) {
                            continue;
                        }
                        DownloadTask task = new DownloadTask();
                        task.totalBytes = (int) new File(pInfo.applicationInfo.sourceDir).length();
                        if (task.totalBytes <= 0) {
                            continue;
                        }
                        task.id = -1;
                        task.appName = pInfo.applicationInfo.loadLabel(pm).toString();
                        task.versionName = pInfo.versionName;
                        task.versionCode = pInfo.versionCode;
                        task.packageName = pInfo.packageName;
                        task.setStatus(6);
                        registry.registerTask(task, false);
                        insertApp(task);
                    }
                    // commit writes the flag before the transaction is marked successful, so a
                    // failure after this point still leaves init set to true.
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("init", true);
                    editor.commit();
                } else {
                    cur = DatabaseHolder.database.rawQuery("select packageName,appLable,fileSize,"
                            + "versionCode ,versionName,aid,state,stars,path,downloadurl,appsource from apk_info", new String[] {});
                    while (cur != null && cur.moveToNext()) {
                        final DownloadTask task = new DownloadTask();
                        task.packageName = cur.getString(0);
                        task.appName = cur.getString(1);
                        task.totalBytes = cur.getInt(2);
                        task.versionCode = cur.getInt(3);
                        task.versionName = cur.getString(4);
                        task.id = cur.getInt(5);
                        task.setStatus(cur.getInt(6));
                        task.stars = (byte) cur.getInt(7);
                        task.apkPath = cur.getString(8);
                        task.downloadUrl = cur.getString(9);
                        task.appSource = cur.getInt(10);
                        // Rows with id -1 or status 6 are only registered, never queued in
                        // TaskManager; this app's own row is not registered at all.
                        if (task.id == -1 || task.getStatus() == 6) {
                            if (!task.packageName.equals(selfPackageName)) {
                                registry.registerTask(task, false);
                            }
                            continue;
                        }
                        // Statuses -1, 0, 2 and 3 all become 2, with downloadedBytes restored as
                        // the sum from appdownlog. Status 4 is kept, and any other status passes
                        // through unchanged. For example, a row with status 0 and log rows of 100
                        // and 250 bytes resumes as status 2 with 350 bytes.
                        switch (task.getStatus()) {
                            case -1:
                            case 0:
                            case 2:
                            case 3: {
                                task.setStatus(2);
                                // Makes sure the DownloadLogDao singleton exists, opening the
                                // database if needed, before its static query runs. The returned
                                // instance is discarded.
                                DownloadLogDao.getInstance(DatabaseHolder.context);
                                task.downloadedBytes = DownloadLogDao.getDownloadedLength(task.id);
                                break;
                            }
                            case 4: {
                                task.setStatus(4);
                                break;
                            }
                        }
                        CacheManager.getInstance();
                        // What TaskManager receives is the value returned by CacheManager.resolve
                        // for the task.
                        taskMgr.addTaskQuietly(CacheManager.resolve(task));
                    }
                    // Runs inside the same transaction, so its inserts and deletes commit or roll
                    // back together with the reload.
                    syncInstalledApps(DatabaseHolder.context, registry);
                }
                DatabaseHolder.database.setTransactionSuccessful();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cur != null) {
                cur.close();
            }
            try {
                DatabaseHolder.database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Updates the row keyed by package, version name and version code. A null task or an
     * unwritable database does nothing, and no row is inserted when none matches.
     */
    public final static void updateApp(DownloadTask task) {
        if (task != null && (DatabaseHolder.database == null || !DatabaseHolder.database.isOpen())) {
            DatabaseHolder.openDatabase();
        }
        boolean databaseWritable = false;
        if (task != null && !DatabaseHolder.database.isReadOnly()) {
            databaseWritable = DatabaseHolder.database.isOpen();
        }
        if (databaseWritable) {
            DatabaseHolder.database.beginTransaction();
            try {
                updateRecord(task);
                DatabaseHolder.database.setTransactionSuccessful();
            } finally {
                DatabaseHolder.database.endTransaction();
            }
        }
    }

    /**
     * Runs without a transaction. DatabaseHolder.isOpen opens the connection if needed, and the
     * delete is skipped when the connection is read-only.
     */
    public final static void deleteApp(DownloadTask task) {
        if (DatabaseHolder.isOpen()) {
            final String versionName = TextUtils.isEmpty(task.versionName) ? "1.0" : task.versionName;
            DatabaseHolder.database.execSQL("delete from apk_info where packageName = ? and versionCode = ? and versionName = ?",
                    new String[] { task.packageName, Integer.toString(task.versionCode), versionName });
        }
    }

    /**
     * State is stored as the text of an integer, so "6" is bound. Rows of the package in any other
     * state are kept.
     */
    private final static void deleteUninstalledRows(String packageName) {
        final String sql = "delete from apk_info" + " where " + "packageName" + " = ? " + "and " + "state" + " = ? ";
        final String[] params = { packageName, Integer.toString(6) };
        DatabaseHolder.database.execSQL(sql, params);
    }

    /**
     * Writes every column except id, which the table assigns. aid receives task.id, so rows built
     * from installed packages store -1.
     */
    private final static void insertApp(DownloadTask task) {
        final String versionName = TextUtils.isEmpty(task.versionName) ? "1.0" : task.versionName;
        final String sql = "insert into apk_info" + "(" + "packageName" + "," + "aid" + "," + "appLable" + "," + "fileSize" + "," + "versionCode" + "," + "state" + "," + "stars" + "," + "versionName" + "," + "path" + "," + "downloadurl" + "," + "appsource" + ")" +  " values (?,?,?,?,?,?,?,?,?,?,?)";
        final String[] params = { task.packageName, Integer.toString(task.id), task.appName, Integer.toString(task.totalBytes), Integer.toString(task.versionCode), Integer.toString(task.getStatus()), Integer.toString(task.stars), versionName, task.apkPath, task.downloadUrl, Integer.toString(task.appSource) };
        DatabaseHolder.database.execSQL(sql, params);
    }

    /**
     * Changes no rows when none has the same version code, package name and version name (an empty
     * name is taken as "1.0"). It never inserts.
     */
    private final static void updateRecord(DownloadTask app) {
        final String versionNamae = TextUtils.isEmpty(app.versionName) ? "1.0" : app.versionName;
        // The bind order differs from insertApp's; changing either list alone moves values between
        // columns.
        final String sql = "update apk_info set " + "appLable" + " = ?," +"fileSize" + " = ?," +"state" + " =?," +"aid" + " = ? ," +"path" + " = ? ," +"downloadurl" + " = ? ," + "appsource" + " = ? ," + "stars" + " = ? " + "where" + " " + "versionCode" + " = ? " +"and" + " " + "packageName" + " = ? and " +"versionName" + " = ?";
        final String[] params = { app.appName, Integer.toString(app.totalBytes), Integer.toString(app.getStatus()), Integer.toString(app.id), app.apkPath, app.downloadUrl, Integer.toString(app.appSource), Integer.toString(app.stars), Integer.toString(app.versionCode), app.packageName,versionNamae };
        DatabaseHolder.database.execSQL(sql, params);
    }

}
