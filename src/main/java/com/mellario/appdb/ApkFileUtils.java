/*
 * Locates, validates and removes downloaded APK files for DownloadTask objects. isApkCached looks
 * for <taskKey>.apk first in the directory that getApkCacheDir builds and then in the app's files
 * directory. It accepts a file only if the archive's package name and version code match the task.
 * deleteApkFile passes the deletion to a background executor.
 */
package com.mellario.appdb;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.mellario.session.AppLogger;
import com.mellario.session.DownloadConfig;
import com.mellario.task.DownloadTask;
import com.mellario.thread.AnalyticsTracker;

import java.io.File;

/**
 * APK文件工具类.
 * 
 */
public final class ApkFileUtils {

	public static File getApkDirectory(Context context) {
		return context.getFilesDir();
	}

	/**
	 * Resets downloadedBytes to 0 even when apkPath is null, so the task restarts from zero either
	 * way.
	 */
	public static void deleteApkFile(DownloadTask task) {
		// The file is deleted off the calling thread.
		String apkFilePath = task.apkPath;

		// 获取下载文件路径
		if (null != apkFilePath) {
			AnalyticsTracker.execute(new DeleteFileTask(apkFilePath));
		}
		task.downloadedBytes = 0;
	}
	
	/**
	 * Returns true only when a matching archive was found. A file whose parsed package info is
	 * null, or differs in package name or version code, is deleted and yields false.
	 */
	public static boolean isApkCached(Context context, DownloadTask task) {

        String apkFilePath = null;
        boolean isExist = true;
        
        File file = getApkCacheDir(context);
        File apkFile;
        if (file != null && (apkFile = new File(file, DownloadManager.taskKey(task) + ".apk")).exists()) {
            apkFilePath = apkFile.getPath();
        }else {
        	file = context.getFilesDir();
			if (file != null) {
				apkFile = new File(file,
						DownloadManager.taskKey(task) + ".apk");
				if (apkFile.exists()) {
					apkFilePath = apkFile.getPath();
				}
			}
		}

        if (apkFilePath != null) {
        	file = new File(apkFilePath);
            if (file != null && file.exists()) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageArchiveInfo(apkFilePath, 1);
                if (packageInfo != null && packageInfo.versionCode == task.versionCode && packageInfo.packageName.equals(task.packageName) ) {
                    // On a match the task is marked complete by setting downloadedBytes to
                    // totalBytes.
                    task.apkPath = apkFilePath;
                    task.downloadedBytes = task.totalBytes;
                } else {
                	isExist = false;
                    file.delete();
                }
            } else {
            	isExist= false;
            }
        }else {
        	isExist = false;
        }

        return isExist;
    }

	/**
	 * Builds <cache root>/<own package name>, adding DownloadConfig.subDir when it is set, and
	 * creates any missing directories. Returns null when AppLogger.getCacheRoot() returns null.
	 */
	public static File getApkCacheDir(Context context) {

		File downloadDir = AppLogger.getCacheRoot();
		if (downloadDir != null) {
			downloadDir = new File(downloadDir, context.getPackageName());
			if (DownloadConfig.subDir != null) {
				downloadDir = new File(downloadDir, DownloadConfig.subDir);
			}
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
		}
		return downloadDir;
	}
	
	static int threadNumber = 0;

}
