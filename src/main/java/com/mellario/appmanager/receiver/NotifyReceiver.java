/*
 * Builds notification click PendingIntents that carry a serialized DownloadTask. When that
 * broadcast comes back, it uses the task's status to decide whether to start the download again or
 * install the APK. createClickIntent and onReceive share the action string and the "operation" and
 * "info" extras, so they must change together. Installing goes through AppActions, and the task is
 * then removed from TaskManager by package name.
 */
package com.mellario.appmanager.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.util.AppActions;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 任务通知接收器
 * 
 */
public class NotifyReceiver extends BroadcastReceiver {

    /**
     * Gives each PendingIntent its own request code. Android matches PendingIntents by intent and
     * request code but not by extras, so with a fixed code FLAG_UPDATE_CURRENT would overwrite the
     * task held by an earlier notification.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(0);

    public static PendingIntent createClickIntent(Context context, DownloadTask info) {
        Intent broadcast = new Intent("com.mellario.appmanager.click.notification");
        broadcast.putExtra("operation", 5);
        broadcast.putExtra("info", info);

        return PendingIntent.getBroadcast(context, requestCodeCounter.getAndIncrement(), broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mellario.appmanager.click.notification".equals(action)) {
            return;
        }

        // Operation 5 is the only value handled; a missing extra reads as -1 and does nothing.
        switch (intent.getIntExtra("operation", -1)) {
            case 5:
                DownloadTask info = (DownloadTask) intent.getSerializableExtra("info");
                Context appContext = AppManagerApplication.instance;
                switch (info.getStatus()) {
                    case -1:
                        // Status -1 restarts only when DownloadManager.isIdle() returns true;
                        // otherwise the click is dropped.
                        if (DownloadManager.isIdle()) {
                            info.setStatus(1);
                            DownloadManager.startTask(AppManagerApplication.instance, info);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // Statuses 1, 2, 3 and 5 restart the download unconditionally, setting
                        // status 1 before startTask as every restart path here does.
                        info.setStatus(1);
                        DownloadManager.startTask(AppManagerApplication.instance, info);
                        break;
                    case 4:
                        // 文件不存在时重新下载，否则安装
                        File apkFile = new File(info.apkPath);
                        if (!apkFile.exists()) {
                            info.setStatus(1);
                            DownloadManager.startTask(AppManagerApplication.instance, info);
                        } else {
                            AppActions.install(appContext, info);
                            
                            // Removal happens straight after the install call and is keyed by
                            // package name.
                            TaskManager.getInstance().removeTaskByName(info.packageName);
                        }
                        break;
                }
                break;
        }
    }
}
