/*
 * Reports a task's progress, and its result with an error text.
 */
package com.mellario.appdb;

import com.mellario.task.DownloadTask;

public interface TaskEventListener {
    void onProgress(DownloadTask task, int downloaded);

    void onResult(DownloadTask task, String error, int result);
}
