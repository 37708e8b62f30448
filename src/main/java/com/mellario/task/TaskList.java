/*
 * Keeps a list of DownloadTasks with lookups by package name and by package name plus version
 * code, plus a list of StateListener objects that notifyListeners calls with a status number.
 * Methods that touch either list lock the instance, and the listener list is locked on its own as
 * well. The package callbacks do nothing here; subclasses decide what a package event does to the
 * list.
 */
package com.mellario.task;

import com.mellario.receiver.PackageListener;

import java.util.ArrayList;

public class TaskList implements PackageListener {

    /**
     * Returns the first task whose package name and version code both match, or null.
     */
    private synchronized DownloadTask findTask(String packageName, int versionCode) {
        DownloadTask destTask = null;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = tasks.get(i);
            if (task.packageName.equals(packageName) && task.versionCode == versionCode) {
                destTask = task;
                break;
            }
        }
        return destTask;
    }

    @Override
    public void onPackageAdded(String packageName, int versionCode) {
    }

    public synchronized void clear() {
        tasks.clear();
    }

    @Override
    public final void onPackageRemoved(String packageName, int versionCode, int newVersionCode) {

    }

    public synchronized DownloadTask getTaskByName(String packageName) {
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

    /**
     * An exception from one listener is printed and ends the loop, so the listeners after it miss
     * that status.
     */
    protected final synchronized void notifyListeners(int status) {
        synchronized (listeners) {
            try {
                for (StateListener listener : listeners) {
                    listener.onStateChanged(status);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Subclasses read and change this list directly, and getTasks hands out this same list.
     */
    protected final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();

    private final ArrayList<StateListener> listeners = new ArrayList<StateListener>(10);

    /**
     * 注册监听器
     */
    public final synchronized void addListener(StateListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public synchronized void addTask(DownloadTask task) {
        // DownloadTask does not override equals, so contains checks identity, and this method
        // never adds the same instance twice.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    /**
     * 删除指定的任务
     */
    protected synchronized DownloadTask removeTask(DownloadTask task) {
        // Returns the task when it was in the list, and null otherwise, including for a null
        // argument.
        return tasks.remove(task) ? task : null;
    }


    /**
     * 删除指定名称的任务
     */
    public synchronized DownloadTask removeTaskByName(String packageName) {
        DownloadTask destTask = null;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = tasks.get(i);
            if (task.packageName.equals(packageName)) {
                // removeTask is dispatched to a subclass override when one exists.
                destTask = removeTask(task); // 删除任务
                break;
            }
        }
        return destTask;
    }

    public synchronized DownloadTask removeTaskByKey(String packageName, int versionCode) {
        // When nothing matches, null is passed to removeTask, which then returns null.
        return removeTask(findTask(packageName, versionCode));
    }


    /**
     * 取得所有的任务
     */
    public final synchronized ArrayList<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * 注销监听器
     */
    public final synchronized void removeListener(StateListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        }
    }

    // 清空监听器
    public final synchronized void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

}
