/*
 * Keeps one download job per package and version, started from a task's status code and run on a
 * shared thread pool. startTask creates the shared message handler and pool when they are first
 * needed. Depending on the status, it then queues a new DownloadJob, cancels a running one, or
 * removes a job and deletes its file. Registered listeners receive the messages built here. The
 * handler is also used elsewhere in the package, so startTask must run once before any method that
 * builds a message.
 */
package com.mellario.appdb;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.mellario.thread.AnalyticsTracker;
import com.mellario.thread.ThreadPool;
import com.mellario.task.TaskManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DownloadManager {
    /**
     * Created on the first startTask call; createMessage and deleteTask use it without a null
     * check.
     */
    static TaskMessageHandler handler;
    static ThreadPool executor;
    /**
     * Every method that reads or changes this list holds its monitor.
     */
    private static final ArrayList<MessageCallback> listeners = new ArrayList<MessageCallback>();
    
    /**
     * Queued or running jobs, keyed by package name plus version code with no separator; startTask
     * skips a task whose key is already present.
     */
    static ConcurrentMap<String, DownloadJob> tasks = new ConcurrentHashMap<String, DownloadJob>(3);
    
    private static Message createMessage(int what, com.mellario.task.DownloadTask task){
        Message msg = handler.obtainMessage(what);
        msg.obj = task;
        return msg;
    }
    
    /**
     * Builds the file-name key as package, underscore, version, then strips dots, colons, slashes
     * and similar characters; for example, package a.b.c with version 7 gives a.b.c_7 and then
     * abc_7. A null task gives null.
     */
    public static String taskKey(com.mellario.task.DownloadTask task) {
    	String key = task == null ? null : task.packageName + "_" + task.versionCode;
        if (!TextUtils.isEmpty(key)) {
            key = key.replaceAll("[\\.:/,%?&=<>|\"。，]", "");
        }
        return key;
    }

    public static void startTask(Context ctx, com.mellario.task.DownloadTask newTask) {
        
        if (handler == null) {
            handler = new TaskMessageHandler(ctx);
        }
        if (executor == null) {
            executor = AnalyticsTracker.getThreadPool();
        }
        if (newTask != null) {
            boolean isNew = false;
            String key = newTask.packageName + newTask.versionCode;
            // Statuses -1 and 0 re-queue the task as an update and 1 and 5 queue it as new. Status
            // 2 cancels a running job, and 8 cancels a running job or else drops the job and
            // deletes the task's file. Any other status is ignored.
            switch (newTask.getStatus()) {
            case -1:
            case 0:
                break;
            case 1:
            case 5:
                // The incoming status is kept in retries before setStatus(0) below overwrites it.
                newTask.retries = newTask.getStatus();
                isNew = true;
                break;
            case 2: {
                newTask.localPath = newTask.label;
                DownloadJob t = tasks.get(key);
                if (t != null && t.isRunning()) {
                    t.cancel();
                }
                return;
            }
            case 8: {
                newTask.localPath = newTask.label;
                DownloadJob t = tasks.get(key);
                if (t != null) {
                    if (t.isRunning()) {
                        t.cancel();
                        return;
                    }

                    // A job that is not running is taken out of both the map and the pool before
                    // its file is deleted, so the same key can be started again.
                    tasks.remove(key);
                    deleteTask(newTask);
                    executor.remove(t);
                    return;
                }
                deleteTask(newTask);
                return;
            }
            default:
                return;

            }
            // One job per key: a second start for the same package and version does nothing while
            // the first is still tracked.
            if (!tasks.containsKey(key)) {
                newTask.localPath = newTask.label;
                newTask.setStatus(0);
                // New tasks are added and announced with message 1002; re-queued ones are updated
                // and announced with 1001.
                if (isNew) {
                    TaskManager.getInstance().addTaskAndNotify(newTask);
                    DownloadManager.notifyListeners(createMessage(1002, newTask));
                } else {
                    TaskManager.getInstance().updateTask(newTask, false);
                    DownloadManager.notifyListeners(createMessage(1001, newTask));
                }
                
                AppInfoDao.getInstance(ctx);
                AppInfoDao.saveApp(newTask);
                DownloadJob t = new DownloadJob(ctx, newTask);
                tasks.put(key, t);
                executor.execute(t);
            }
        }
    }

    public static void notifyListeners(Message msg) {
        
        // Callbacks run while the lock is held, on whichever thread calls this, so a callback must
        // not add or remove listeners.
        synchronized (listeners) {
            for (MessageCallback cb : listeners) {
                cb.onMessage(msg);
            }
        }
    }

    public static void removeListener(MessageCallback l) {
        if (l == null) {
            return;
        }
        synchronized (listeners) {

            // Matches by equals and removes one entry, which is enough because addListener never
            // stores duplicates.
            int idx = listeners.indexOf(l);
            if (idx != -1)
                listeners.remove(idx);
        }
    }

    // status 5 when the task's version is newer than the other's, 6 when equal, otherwise 1
    static void updateStatusByVersion(com.mellario.task.DownloadTask task, com.mellario.task.DownloadTask other) {
        if (other != null) {
            if (task.versionCode > other.versionCode) {
                task.setStatus(5);
            } else if (task.versionCode == other.versionCode) {
                task.setStatus(6);
            } else {
                task.setStatus(1);
            }
        } else {
            task.setStatus(1);
        }
    }

    /**
     * True when no pool was ever created, or when its queue is empty and no worker is active.
     */
    public static boolean isIdle() {
        return executor == null || (executor != null && (executor.getQueue().size() == 0 && executor.getActiveCount() == 0));
    }

    public static void addListener(MessageCallback l) {
        // Null is ignored, and a listener that is already registered is not added twice.
        if (l == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }
    
    /**
     * Removes the APK file and posts message 1000 with arg1 3, the same pair ProgressReporter
     * sends for a failed task whose status is 8.
     */
    private static void deleteTask(com.mellario.task.DownloadTask task) {
        if (task == null) 
            return;
        ApkFileUtils.deleteApkFile(task);
        task.notifyError();
        Message msg = handler.obtainMessage(1000);
        msg.obj = task;
        msg.arg1 = 3;
        handler.sendMessage(msg);
    }

    
}
