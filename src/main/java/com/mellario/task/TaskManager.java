/*
 * Singleton task list that also sorts its tasks by status into two static lists, waitingTasks and
 * doneTasks, and posts status changes to the main thread. Adds, removals and updateTask keep the
 * three lists in step. notifyHandler sends the status as a message to TaskManagerHandler, which
 * calls notifyListeners on the main looper. release unregisters the instance from PackageReciver
 * and clears the static lists.
 */
package com.mellario.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mellario.receiver.PackageReciver;

import java.util.ArrayList;
import java.util.HashMap;

public final class TaskManager extends TaskList {

    /**
     * On a package-added event, the matching task leaves the main list, and the overridden
     * removeTaskByKey also drops it from both static lists.
     */
    @Override
    public void onPackageAdded(String packageName, int versionCode) {
        // 删除列表中的任务
        removeTaskByKey(packageName, versionCode);
    }

    @Override
    public final DownloadTask removeTaskByName(String packageName) {
        DownloadTask task = super.removeTaskByName(packageName);
        if (task != null) {
            doneTasks.remove(task);
            waitingTasks.remove(task);
        }
        return task;
    }

    @Override
    public final DownloadTask removeTaskByKey(String packageName, int versionCode) {
        DownloadTask task = super.removeTaskByKey(packageName, versionCode);
        if (task != null) {
            doneTasks.remove(task);
            waitingTasks.remove(task);
        }
        return task;
    }

    private Handler handler;
    private HashMap<Integer, String> statusNames = new HashMap<Integer, String>(25);
    // 单例此TaskManager
    private static TaskManager instance = null;

    /**
     * The handler is bound to the main looper, so listeners run on the main thread whichever
     * thread posts.
     */
    private TaskManager() {
        if (handler == null) {
            handler = new TaskManagerHandler(this, Looper.getMainLooper());
        }
    }

    private void notifyHandler(int what) {
        if (handler != null) {
            Message.obtain(handler, what).sendToTarget();
        }
    }

    /**
     * 用于存储等待执行的任务的列表集合
     */
    public final static ArrayList<DownloadTask> waitingTasks = new ArrayList<DownloadTask>(50);

    /**
     * 用于存储已完成的任务的列表集合
     */
    public final static ArrayList<DownloadTask> doneTasks = new ArrayList<DownloadTask>(50);

    // 取得此单例
    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
            // Registers with package events so that installed packages drop their tasks.
            PackageReciver.addListener(instance);
        }
        return instance;
    }

    // 清除静态变量，必要时可调用此函数以重新初始化此管理器
    public static void release() {
        // After release, the next getInstance builds and registers a new instance; tasks in the
        // old main list go with the old instance.
        if (instance != null) {
            instance.clearListeners();
            PackageReciver.removeListener(instance);
        }
        doneTasks.clear();
        waitingTasks.clear();
        instance = null;
    }

    @Override
    public final void clear() {
        super.clear();
        waitingTasks.clear();
        // After this, the main list holds only the tasks in doneTasks, waitingTasks is empty, and
        // listeners get what 3.
        tasks.addAll(doneTasks);
        notifyHandler(3);
    }

    /**
     * 完成任务状态的更新，保证任务列表的正确.
     */
    public final void updateTask(DownloadTask task, boolean notify) {
        int status = task.getStatus();
        // Status 8 takes the task out of every list: first doneTasks, or waitingTasks if it was
        // not in doneTasks, then the main list.
        if (status == 8) {
            if (!doneTasks.remove(task)) {
                waitingTasks.remove(task);
            }
            // 从主列表中删除掉
            super.removeTask(task);
        } else {
            boolean inDone = doneTasks.contains(task);
            boolean inWaiting = waitingTasks.contains(task);
            // Any other status keeps the task in the main list. Status 4 means doneTasks only; 3,
            // 2, 0 and -1 mean waitingTasks only; any other value, such as the starting 1, leaves
            // the task in neither list.
            if (status == 4) {
                if (!inDone) {
                    doneTasks.add(task);
                }
                if (inWaiting) {
                    waitingTasks.remove(task);
                }
            } else {
                if (inDone) {
                    doneTasks.remove(task);
                }
                if (status == 3 || status == 2 || status == 0
                        || status == -1) {
                    if (!inWaiting) {
                        waitingTasks.add(task);
                    }
                } else {
                    // 具体任务的其它状态将不会影响任务列表的正确性
                    if (inWaiting) {
                        waitingTasks.remove(task);
                    }
                }
            }
        }
        if (notify) {
            notifyHandler(task.getStatus());
        }
    }

    public final DownloadTask addTaskAndNotify(DownloadTask task) {
        super.addTask(task);
        // Unlike updateTask, this puts every status other than 4 into waitingTasks, 1 included.
        if (task.getStatus() == 4) {
            if (!doneTasks.contains(task)) {
                doneTasks.add(task);
            }
        } else {
            if (!waitingTasks.contains(task)) {
                waitingTasks.add(task);
            }
        }
        notifyHandler(task.getStatus());
        return task;
    }

    /**
     * 添加一个任务
     */
    public final DownloadTask addTaskQuietly(DownloadTask task) {
        // List placement matches addTaskAndNotify, but no message is posted.
        super.addTask(task);
        if (task.getStatus() == 4) {
            if (!doneTasks.contains(task)) {
                doneTasks.add(task);
            }
        } else {
            if (!waitingTasks.contains(task)) {
                waitingTasks.add(task);
            }
        }
        return task;
    }

}
