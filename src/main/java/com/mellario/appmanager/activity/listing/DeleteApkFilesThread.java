package com.mellario.appmanager.activity.listing;

import com.mellario.task.DownloadTask;

import java.io.File;
import java.util.List;

/**
 * Deletes, off the UI thread, the file at each task's apkPath, skipping null paths and
 * missing files.
 */
final class DeleteApkFilesThread extends Thread {
	
	DeleteApkFilesThread(final AppManagerTab owner, List apps) {
		super();
		this.owner = owner;
		this.apps = apps;
	}
	
	final AppManagerTab	owner;
	
	private final List apps;
	
	@Override
	public void run() {
		for (Object obj : apps) {
			DownloadTask task = (DownloadTask) obj;
			
			if (task.apkPath != null) {
				final File apk = new File(task.apkPath);
				if (apk.exists()) {
					 // The result of delete() is ignored, so a file that cannot be removed stays
					 // quietly in place.
					 apk.delete(); 
				}
			}
		}
	}
	
}
