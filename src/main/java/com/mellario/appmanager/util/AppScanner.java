/*
 * Walks the device's storage volumes for APK files and sorts each parsed package into installed or
 * uninstalled groups for two list adapters. scan clears the shared lists, resolves the volume
 * roots and recurses through directories, skipping some media and backup folders; parseApk reads
 * each archive's label, size and version into a DownloadTask and queues it in scannedApps or
 * movedApps. About once a second the walker posts a message to the handler and blocks on
 * scannedApps until publishResults drains the queued batch into the adapters and calls notify.
 * Package install and removal events move matching tasks between the adapters, and a storage state
 * change reruns or clears the scan.
 */
package com.mellario.appmanager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;

import com.mellario.adapter.BaseItemAdapter;
import com.mellario.appdb.AppInfoDao;
import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.activity.listing.AppManagerTab;
import com.mellario.appmanager.receiver.SdcardStateListener;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.receiver.PackageListener;
import com.mellario.session.ApkScanner;
import com.mellario.session.AppLogger;
import com.mellario.session.ScanTask;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskRegistry;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class AppScanner implements SdcardStateListener, ScanTask,
        PackageListener {

    /**
     * Set from outside; most methods null-check them, but the package callbacks use both directly.
     */
    public BaseItemAdapter<DownloadTask> installedAdapter, uninstalledAdapter;
    /**
     * Static staging lists, shared by every instance, filled per batch in publishResults and
     * emptied at its end.
     */
    private final static List<DownloadTask> uninstalledApps = new ArrayList<DownloadTask>();
    private final static List<DownloadTask> installedApps = new ArrayList<DownloadTask>();
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd ");
    /**
     * Renamed archives from "sky-mpt-plus" paths, queued apart so installed ones can go to the
     * front of the installed group.
     */
    private final List<DownloadTask> movedApps = new ArrayList<DownloadTask>(128);
    public final List<List<DownloadTask>> groups = new ArrayList<List<DownloadTask>>(256);
    /**
     * Also the lock and wait/notify object for the batch handoff between the walker and
     * publishResults.
     */
    private final List<DownloadTask> scannedApps = new ArrayList<DownloadTask>(10);
    public final String[] stateLabels = { "未安装", "已安装" };
    /**
     * Time of the last batch handoff; it starts at 0, so the first parsed file always triggers
     * one.
     */
    private long lastUpdateTime;
    private boolean cancelled = false;

    /**
     * The handler given to scan, cast to ApkScanner; publishResults asks it whether scanning is
     * done.
     */
    private ApkScanner callback;

    private void scanDir(File file, Handler handler) {
        if (file != null) {
            // A root that is itself a file is parsed directly.
            if (file.isFile()) {
                parseApk(file, handler);
            } else {
                File[] files = file.listFiles();
                // listFiles gives null for an unreadable directory or an I/O error, which skips
                // it.
                if (files != null) {
                    for (File child : files) {
                        // The flag is checked before each child, and every level of the recursion
                        // checks it again, so a cancel unwinds the whole walk.
                        if (this.cancelled) {
                            break;
                        }
                        if (child.isDirectory()) {
                            String path = (child).getPath();
                            // Substring matches on the full path, so "/image" also skips "/images"
                            // and "/imagecache", and "DCIM" with no slash matches anywhere in the
                            // path.
                            if (!(path.contains("DCIM")
                                    || path.contains("/gameloft")
                                    || path.contains("/OpenRecovery")
                                    || path.contains("/Camera")
                                    || path.contains("LOST.DIR")
                                    || path.contains("/TitaniumBackup")
                                    || path.contains("/image")
                                    || path.contains("/music")
                                    || path.contains("/MotorbikeGP")
                                    || path.contains("/weibo")
                                    || path.contains("/screen") || path
                                    .contains("/Icon"))) {
                                scanDir(child, handler);
                            }
                        } else {
                            parseApk(child, handler);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every task with the given package name from one list to the other, appending at the
     * end, then refreshes both adapters because both lists changed.
     */
    private void moveByPackage(List<DownloadTask> fromList,
            List<DownloadTask> toList, String packageName) {
        Iterator<DownloadTask> apps = fromList.iterator();
        // Matches are collected first and removed after the loop, because removing from fromList
        // while its iterator runs would throw ConcurrentModificationException.
        List<DownloadTask> remList = new ArrayList<DownloadTask>(10);
        while (apps.hasNext()) {
            DownloadTask task = apps.next();
            if (task.packageName.equals(packageName)) {
                toList.add(task);
                remList.add(task);
            }
        }
        for (DownloadTask task : remList) {
            fromList.remove(task);
        }

        if (installedAdapter != null) {
            installedAdapter.notifyDataSetChanged();
        }
        if (uninstalledAdapter != null) {
            uninstalledAdapter.notifyDataSetChanged();
        }
    }

    private void parseApk(File file, Handler handler) {
        String filepath = file.getPath();

        try {
            // Only names ending in lowercase ".apk" are parsed; "a.APK" is ignored.
            if (filepath.endsWith(".apk")) {

                PackageManager packageManager = AppManagerApplication.instance.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                        filepath, 0);
                // Null means the archive could not be parsed, and the file is skipped.
                if (packageInfo != null) {
                    Resources appResources = null;
                    try {
                        appResources = AppLogger.getApkResources(AppManagerApplication.instance, filepath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A file whose resources cannot be loaded is skipped as well.
                    if (appResources != null) {
                        DownloadTask task = new DownloadTask();
                        task.id = -1;
                        task.apkPath = filepath;
                        // dateText holds the file date as text, e.g. "2020-01-31 " with a trailing
                        // space.
                        task.dateText = DATE_FORMAT.format(new Date(file
                                .lastModified()));
                        try {
                            // The label is read from the archive's own resources when it has a
                            // label resource; loadLabel is the fallback both when there is none
                            // and when reading fails, for example when getText returns styled text
                            // that is not a String.
                            if (packageInfo.applicationInfo.labelRes != 0) {
                                task.appName = (String) appResources
                                        .getText(packageInfo.applicationInfo.labelRes);
                            } else {
                                task.appName = packageInfo.applicationInfo
                                        .loadLabel(packageManager).toString();
                            }
                        } catch (Exception e) {
                            task.appName = packageInfo.applicationInfo
                                    .loadLabel(packageManager).toString();
                        }
                        task.totalBytes = (int) file.length();
                        task.packageName = packageInfo.packageName;
                        task.versionCode = packageInfo.versionCode;
                        task.versionName = packageInfo.versionName;

                        // Status 6 marks a package that has a registered task or is this app
                        // itself; publishResults files status 6 under installed.
                        if (TaskRegistry.tasksByName.get(packageInfo.packageName) != null
                                || task.packageName.equals(AppManagerApplication.packageName)) {
                            task.setStatus(6);
                        }

                        // Files under a "sky-mpt-plus" path get renamed to parent + "/" + task key
                        // + ".apk"; e.g. key K turns /x/sky-mpt-plus/a.apk into
                        // /x/sky-mpt-plus/K.apk. If the rename fails, the old path is kept but the
                        // task still counts as moved.
                        if (filepath.contains("sky-mpt-plus")) {
                            task.apkPath = new StringBuilder(file.getParent())
                                    .append("/").append(DownloadManager.taskKey(task))
                                    .append(".apk")
                                    .toString();
                            if (!filepath.equals(task.apkPath)) {
                                if (!file.renameTo(new File(task.apkPath))) {
                                    task.apkPath = filepath;
                                }
                                this.movedApps.add(task);
                            } else {
                                this.scannedApps.add(task);
                            }
                        } else {
                            this.scannedApps.add(task);
                        }

                        long currentTime = System.currentTimeMillis();
                        if (this.scannedApps.size() > 0
                                || this.movedApps.size() > 0) {
                            // Throttles handoffs to one per 1000 ms: files parsed at t=0, 400 and
                            // 1200 ms trigger handoffs at 0 and 1200, and the 400 ms file waits in
                            // the queue until the 1200 ms one.
                            if (currentTime - lastUpdateTime > 1000) {
                                lastUpdateTime = currentTime;
                                // The message is sent while holding the lock, so publishResults
                                // cannot enter its synchronized block until wait releases it; this
                                // means its notify cannot come before the wait.
                                synchronized (this.scannedApps) {
                                    handler.sendMessage(newMessage());
                                    try {
                                        // wait until publishResults() has consumed this batch
                                        this.scannedApps.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Message newMessage() {
        // Obtained from the shared message pool and tagged what = 1.
        Message msg = Message.obtain();
        msg.what = 1;
        return msg;
    }

    @Override
    public Object scan(Handler handler) {
        if (uninstalledApps != null) {
            uninstalledApps.clear();
        }
        if (installedApps != null) {
            installedApps.clear();
        }

        // A new scan is not stopped by the cancel of the one before.
        this.cancelled = false;
        // The handler must also be an ApkScanner, or this cast throws.
        this.callback = (ApkScanner) handler;
        AppInfoDao.getInstance(AppManagerApplication.instance);
        // The app table is set up before the walk starts.
        AppInfoDao.initAppTable();
        File[] files = getStorageRoots();
        // With no roots nothing is walked; scan always returns null.
        if (files != null && files.length > 0) {
            for (File file : files) {
                scanDir(file, handler);
            }
        }
        return null;
    }

    @Override
    public void onPackageAdded(String packageName, int versionCode) {
        // Both adapters must be set here; AppManagerTab sets them when it creates the scanner.
        moveByPackage(uninstalledAdapter.getItems(),
                installedAdapter.getItems(), packageName);
    }

    @Override
    public void onPackageRemoved(String packageName, int versionCode, int newVersionCode) {
        // The reverse of onPackageAdded: matching tasks go back from installed to uninstalled.
        moveByPackage(installedAdapter.getItems(),
                uninstalledAdapter.getItems(), packageName);
    }

    @Override
    public void onStateChanged(boolean available) {
        if(available) {
            // With no scanner, or a scanner in state 1, only a toast is shown saying a scan is
            // running; otherwise results and both adapters are cleared and the scanner runs again.
            if (AppManagerTab.scanner == null ||
                    AppManagerTab.scanner.getState() == 1) {
                ToastHelper.show("正在扫描安装包，请稍后...");
            } else {
                AppManagerTab.scanner.clearResults();
                if (installedAdapter != null) installedAdapter.clearItems();
                if (uninstalledAdapter != null) uninstalledAdapter.clearItems();
                AnalyticsTracker.execute(AppManagerTab.scanner);
            }
        } else {
            // When storage goes away both lists are emptied.
            if (installedAdapter != null) installedAdapter.clearItems();
            if (uninstalledAdapter != null) uninstalledAdapter.clearItems();
        }
    }

    /**
     * Lists every storage volume through StorageManager's hidden getVolumePaths, one File per path
     * in the order returned. Any failure, including a null path array, falls back to the primary
     * external storage if it is mounted, or to null.
     */
    private static File[] getStorageRoots() {
        File[] roots = null;
        try {
            StorageManager storageManager = (StorageManager) AppManagerApplication.instance
            .getSystemService(Context.STORAGE_SERVICE);
            // hidden API, looked up by reflection
            Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
            String[] volumePaths = (String[]) getVolumePathsMethod.invoke(storageManager);
            roots = new File[volumePaths.length];
            int i = 0;
            for (String path : volumePaths) {
                roots[i] = new File(path);
                ++i;
            }
        } catch (Exception e) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                roots = new File[] { Environment.getExternalStorageDirectory() };
            } else {
                roots = null;
            }
        }
        return roots;
    }

    @Override
    public void cancel() {
        // Only the running walk stops; the adapters stay, so a later scan fills them again.
        this.cancelled = true;
    }

    @Override
    public void publishResults() {
        synchronized (scannedApps) {
            if (!this.cancelled) {
                // Installed moved tasks are each put at index 0, so their order reverses: moved A
                // then B gives [B, A] ahead of the scanned installed ones.
                for (DownloadTask info : movedApps) {
                    if (info.getStatus() == 6) {
                        installedApps.add(0, info);
                    } else {
                        uninstalledApps.add(info);
                    }
                }
                for (DownloadTask info : scannedApps) {
                    if (info.getStatus() == 6) {
                        installedApps.add(info);
                    } else {
                        uninstalledApps.add(info);
                    }
                }
            }
            // A cancelled batch is discarded, and the flag stays set so the walk stops; scan()
            // clears it for the next scan.

            if (installedAdapter != null && installedApps.size() > 0) {
                installedAdapter.addItems(installedApps);
            }

            if (uninstalledAdapter != null && uninstalledApps.size() > 0) {
                uninstalledAdapter.addItems(uninstalledApps);
            }
            // After the last batch, an adapter that is still empty is refreshed so its view
            // updates to the empty state.
            if (callback != null && callback.isDone()) {
                if (installedAdapter != null
                        && installedAdapter.getCount() == 0) {
                    installedAdapter.notifyDataSetChanged();
                }
                if (uninstalledAdapter != null
                        && uninstalledAdapter.getCount() == 0) {
                    uninstalledAdapter.notifyDataSetChanged();
                }
            }
            // The queues are cleared even for a discarded batch, and notify then wakes the walker
            // blocked in parseApk.
            movedApps.clear();
            scannedApps.clear();
            installedApps.clear();
            uninstalledApps.clear();
            scannedApps.notify();
        }
    }
}
