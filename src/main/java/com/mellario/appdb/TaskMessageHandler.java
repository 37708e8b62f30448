/*
 * Applies download messages to a task's stored status and to the task lists, then forwards each
 * message to DownloadManager's listeners. Messages with a null obj are dropped. For what 1000,
 * arg1 picks a new status or a delete, the record is updated through AppInfoDao, and for arg1 1 to
 * 4 the task's entries are removed from DownloadManager's executor and map. Any other what only
 * refreshes lastMessageTime before the message is forwarded.
 */
package com.mellario.appdb;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellario.session.IdleMonitor;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;
import com.mellario.task.TaskRegistry;

final class TaskMessageHandler extends Handler {

    public TaskMessageHandler(Context context) {
        this.context = context;
    }

    /**
     * This is set at construction and then refreshed only by messages other than 1000.
     */
    long lastMessageTime = System.currentTimeMillis();
    Context context;

    @Override
    public final void handleMessage(final Message message) {
        DownloadTask task = (DownloadTask) message.obj;
        if (task != null) {
            // The key is the package name followed by the version code, so "com.a" with 12 gives
            // "com.a12".
            String key = task.packageName + task.versionCode;
            switch (message.what) {
                case 1000:
                    switch (message.arg1) {
                        case 1:
                            task.setStatus(4);
                            AppInfoDao.getInstance(context).updateApp(task);
                            // The executor entry is looked up through tasks before the key is
                            // removed; in the other order the lookup would search for a key that
                            // is already gone.
                            DownloadManager.executor.remove(DownloadManager.tasks.get(key));
                            DownloadManager.tasks.remove(key);
                            break;
                        case 2:
                            task.setStatus(3);
                            AppInfoDao.getInstance(context).updateApp(task);
                            DownloadManager.executor.remove(DownloadManager.tasks.get(key));
                            DownloadManager.tasks.remove(key);
                            break;
                        case 3:
                            // On the delete path, updateTask runs without notifying, and the
                            // updateTask call after the switch is skipped for arg1 3.
                            TaskManager.getInstance().removeTaskByKey(
                                    task.packageName, task.versionCode);
                            DownloadLogDao.getInstance(context).deleteDownloadLog(task.id);
                            AppInfoDao.getInstance(context).deleteApp(task);
                            TaskManager.getInstance().updateTask(task, false);
                            DownloadManager.updateStatusByVersion(
                                    task, TaskRegistry.getInstance().getTaskByName(task.packageName));
                            DownloadManager.executor.remove(DownloadManager.tasks.get(key));
                            DownloadManager.tasks.remove(key);
                            break;
                        case 4:
                            task.setStatus(2);
                            AppInfoDao.getInstance(context).updateApp(task);
                            DownloadManager.executor.remove(DownloadManager.tasks.get(key));
                            DownloadManager.tasks.remove(key);
                            break;
                        case 5:
                            // Only a task still at status 0 moves to -1, and its DownloadManager
                            // entries are kept.
                            if (task.getStatus() == 0) {
                                task.setStatus(-1);
                                AppInfoDao.getInstance(context).updateApp(task);
                            }
                            break;
                    }
                    // For every other case, this moves the task between the waiting and done lists
                    // by its new status and posts that status to TaskManager's listeners.
                    if (message.arg1 != 3) {
                        TaskManager.getInstance().updateTask(task, true);
                    }
                    DownloadManager.notifyListeners(message);
                    // IdleMonitor stops only after the listeners have seen the message.
                    if (DownloadManager.isIdle()) { // 全部下载完毕
                        IdleMonitor.stop();
                    }
                    break;
                default:
                    lastMessageTime = System.currentTimeMillis();
                    DownloadManager.notifyListeners(message);
                    break;
            }
        }
    }
}
