/*
 * Handles a package install by first running the parent handling, then looking up the DownloadTask
 * cached for that package name and version. If a task is found, its listener model's status is set
 * to 1 and the install is reported through DataReporter.
 */
package com.mellario.appmanager;

import com.mellario.appmanager.report.DataReporter;
import com.mellario.cache.CacheManager;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;

final class PackageChangeReceiver extends PackageReciver {

    PackageChangeReceiver() {
    }

    @Override
    public final void onPackageAdded(String name, int version) {
        super.onPackageAdded(name, version);
        CacheManager.getInstance();
        DownloadTask downloadTask = CacheManager.getEntry(name, version);
        if (downloadTask != null) {
            com.mellario.appmanager.model.DownloadTask userData = (com.mellario.appmanager.model.DownloadTask) downloadTask.getListener();
            // A task with no listener gets a new model, whose status change is not stored
            // anywhere.
            if (userData == null) {
                userData = new com.mellario.appmanager.model.DownloadTask();
            }
            userData.status = 1;
            DataReporter.reportInstall(downloadTask);
        }
    }

}
