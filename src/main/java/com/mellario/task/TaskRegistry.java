/*
 * Singleton task list that also indexes tasks by package name in a static map, and notifies
 * listeners on the main looper after removals and optional registrations. The list and the map can
 * differ: the map keeps the last task put for a package, while getTaskByName scans the list and
 * returns the first. reset clears the map and drops the instance.
 */
package com.mellario.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public final class TaskRegistry extends TaskList {
    private static TaskRegistry instance = null;
    private static boolean active = false;
    public static final Map<String, DownloadTask> tasksByName =
            new HashMap<String, DownloadTask>(100);

    private TaskRegistry() {
        if (handler == null) {
            handler = new TaskRegistryHandler(this, Looper.getMainLooper());
        }
    }

    private Handler handler;

    private void notifyHandler(int what) {
        Message.obtain(handler, what).sendToTarget();
    }

    public static TaskRegistry getInstance() {
        // Each call marks the registry active, and only reset clears the flag.
        active = true;
        if (instance == null) {
            instance = new TaskRegistry();
        }
        return instance;
    }

    public static final boolean isActive() {
        return active;
    }

    public static void reset() {
        instance = null;
        tasksByName.clear();
        active = false;
    }

    public final DownloadTask registerTask(DownloadTask task, boolean notify) {
        super.addTask(task);
        // A later task for the same package replaces the earlier one in the map, while both stay
        // in the list.
        tasksByName.put(task.packageName, task);
        if (notify) {
            notifyHandler(6);
        }
        return task;
    }

    @Override
    public final DownloadTask getTaskByName(String packageName) {
        DownloadTask destTask = null;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = tasks.get(i);
            if (task.packageName.equals(packageName)) {
                destTask = task;
                break;
            }
        }
        return destTask;
    }

    @Override
    public final void addTask(DownloadTask task) {
        super.addTask(task);
        tasksByName.put(task.packageName, task);
    }

    @Override
    public final DownloadTask removeTask(DownloadTask task) {
        super.removeTask(task);
        // A newer task of the same package keeps its index entry.
        if (tasksByName.get(task.packageName) == task) {
            tasksByName.remove(task.packageName);
        }
        // 激活删除任务后的通知
        notifyHandler(8);
        // The task is returned whether or not it was in the list.
        return task;
    }

    @Override
    public final DownloadTask removeTaskByName(String packageName) {
        // This goes straight to TaskList.removeTask, so no 8 is posted, and a name missing from
        // the map removes nothing and returns null.
        return super.removeTask(tasksByName.remove(packageName));
    }

    @Override
    public final DownloadTask removeTaskByKey(String packageName, int versionCode) {
        DownloadTask task = tasksByName.get(packageName);
        // Only the task held in the map is checked, so an older version still in the list is never
        // removed by this method.
        if (task == null || task.versionCode != versionCode) {
            return null;
        }
        return removeTaskByName(packageName);
    }
}
