/*
 * Handles package install and uninstall broadcasts, keeping the download task registry and the
 * stored app database in step, then notifying its own hooks and a shared static list of
 * PackageListener objects. On install it reuses a cached DownloadTask or builds one from
 * PackageManager data. On removal it drops the registry task and the stored app row. Subclasses
 * receive each broadcast action through onSystemAction, which runs after the package handling
 * unless that handling returned early.
 */
package com.mellario.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mellario.appdb.AppInfoDao;
import com.mellario.cache.CacheManager;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskRegistry;

import java.io.File;
import java.util.ArrayList;

public class PackageReciver extends BroadcastReceiver implements PackageListener {

    /**
     * Shared by every receiver instance; each access in this class is synchronized on the list
     * itself.
     */
    private static final ArrayList<PackageListener> listeners = new ArrayList<PackageListener>(10);

    public static void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Event 0 means added and 1 means removed; any other value notifies no one. The receiver's own
     * hook runs before the registered listeners, all while the list lock is held.
     */
    private void notifyListeners(int event, String packageName, int versionCode) {
        synchronized (listeners) {
            if (event == 0) {
                onPackageAdded(packageName, versionCode);
                for (PackageListener listener : listeners) {
                    listener.onPackageAdded(packageName, versionCode);
                }
            } else if (event == 1) {
                onPackageRemoved(packageName, versionCode, -1);
                for (PackageListener listener : listeners) {
                    listener.onPackageRemoved(packageName, versionCode, -1);
                }
            }
        }
    }

    public static void removeListener(PackageListener listener) {
        if (listener != null)
            synchronized (listeners) {
                int index = listeners.indexOf(listener);
                if (index != -1) listeners.remove(index);
            }
    }

    public static void addListener(PackageListener listener) {
        if (listener != null)
            synchronized (listeners) {
                // Duplicates are ignored, so a listener is called once per event.
                if (!listeners.contains(listener)) listeners.add(listener);
            }
    }

    protected void onSystemAction(Context context, String action) {
    }

    @Override
    public void onPackageAdded(String packageName, int versionCode) {
    }

    @Override
    public void onPackageRemoved(String packageName, int versionCode, int newVersionCode) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // 应用添加
            final String packageName = intent.getDataString().substring(8);
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo;
            // If the package cannot be looked up, the broadcast is dropped entirely, including the
            // onSystemAction call.
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // A cached task for this exact package and version keeps its download details;
            // otherwise a new task with id -1 is filled from the installed package, with its size
            // taken from the APK source file.
            DownloadTask task = CacheManager.getInstance().getEntry(packageName, packageInfo.versionCode);
            if (task == null) {
                task = new DownloadTask();
                task.id = -1;
                task.packageName = packageName;
                task.versionCode = packageInfo.versionCode;
                task.versionName = packageInfo.versionName;
                task.totalBytes = (int) new File(packageInfo.applicationInfo.sourceDir).length();
                task.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            }
            task.setStatus(6);
            // The registry is updated only while active, but the database save below happens
            // either way.
            if (TaskRegistry.isActive()) {
                TaskRegistry.getInstance().registerTask(task, true);
            }
            AppInfoDao.getInstance(context.getApplicationContext()).saveApp(task);
            notifyListeners(0, packageName, task.versionCode);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            final String packageName = intent.getDataString().substring(8);
            // Removal of this app itself is ignored and also skips onSystemAction.
            if (packageName.equals(context.getPackageName())) {
                // 不管
                return;
            }
            final DownloadTask task;
            // Stays 0 when no registered task knows the package, so listeners receive version 0
            // for apps not tracked by the registry.
            int versionCode = 0;
            if ((task = TaskRegistry.tasksByName.get(packageName)) != null) {
                // 之前如果下载过，保存当前版本号
                versionCode = task.versionCode;
                if (TaskRegistry.isActive()) {
                    // 移除该任务
                    TaskRegistry.getInstance().removeTaskByName(packageName);
                }
            }
            AppInfoDao.getInstance(context.getApplicationContext()).removeUninstalledApp(packageName);
            // Listeners always receive -1 as the new version code.
            notifyListeners(1, packageName, versionCode);
        }
        // Reached for both package actions and any other action, so subclasses can react to other
        // system broadcasts.
        onSystemAction(context, action);
    }

}
