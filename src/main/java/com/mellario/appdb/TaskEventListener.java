package com.mellario.appdb;

import com.mellario.task.DownloadTask;

/**
 * Receives per-task state changes and progress updates.
 */
public interface TaskEventListener {
    void onTaskState(DownloadTask task, int state);

    void onTaskProgress(DownloadTask task, String task_id, int progress);
}
