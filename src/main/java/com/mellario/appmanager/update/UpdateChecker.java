/*
 * Background update check: after a one-second pause it decides whether to query the update server
 * and, when a task comes back, posts an update notification. The last check time is kept in
 * default SharedPreferences under checkUpdateTime.
 */
package com.mellario.appmanager.update;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mellario.appdb.AppChecker;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.notification.NotificationHelper;
import com.mellario.session.Constants;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

public final class UpdateChecker implements Runnable {
	/**
	 * 24 hours in milliseconds, 86,400,000.
	 */
	public static long checkInterval = 60 * 1000 * 60 * 24;

	private static DownloadTask fetchUpdateInfo() {
		return AppChecker.checkApp(Constants.updateServer, AppManagerApplication.versionCode, AppManagerApplication.packageName);
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}

		boolean checkUpdate = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppManagerApplication.instance);
		long lastCheckTime = pref.getLong("checkUpdateTime", 0);
		long currentTime = System.currentTimeMillis();
		// Example: with checks 90,000,000 ms apart the gap exceeds 86,400,000, so the check runs;
		// the time is saved before the query, so a failed query still waits a full interval.
		if (0L == lastCheckTime || currentTime - lastCheckTime > checkInterval) {
			checkUpdate = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("checkUpdateTime", currentTime);
			editor.commit();
		}
		// An existing task named after this package forces the query even within the interval.
		if (checkUpdate || null != TaskManager.getInstance().getTaskByName(AppManagerApplication.packageName)) {
		    DownloadTask task = fetchUpdateInfo();
			if (task != null) {
				// The title shown in the update notification is the app name.
				task.appName = AppManagerApplication.instance.getString(R.string.app_name);
				NotificationHelper.showUpdateNotification(task);
			}
		}
	}
}
