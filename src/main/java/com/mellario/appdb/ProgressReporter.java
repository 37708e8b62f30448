/*
 * Turns Downloader callbacks for one job into messages on DownloadManager's shared handler, which
 * must already exist. Progress becomes message 1001, sent at most once a second. A result becomes
 * message 1000, whose arg1 depends on the result code and, for failures, on the task's status.
 */
package com.mellario.appdb;

import android.os.Bundle;
import android.os.Message;

final class ProgressReporter implements TaskEventListener {
        long lastReport;
        
        final DownloadJob job;
        
        ProgressReporter(DownloadJob job) {
            super();
            this.job = job;
            this.lastReport = System.currentTimeMillis();
        }
        
        @Override
        public final void onProgress(com.mellario.task.DownloadTask downloadTask, int downloaded) {
            
            // Updates between reports are dropped; the task's byte count changes only when a
            // message is sent.
            if (System.currentTimeMillis() - this.lastReport > 1000L) {
                lastReport = System.currentTimeMillis();
                Message message = DownloadManager.handler.obtainMessage();
                message.what = 1001;
                downloadTask.downloadedBytes = downloaded;
                message.obj = downloadTask;
                DownloadManager.handler.sendMessage(message);
            }
        }
        
        @Override
        public final void onResult(com.mellario.task.DownloadTask downloadTask, String error, int result) {
            
            Message message = DownloadManager.handler.obtainMessage(1000);
            // Result 0 maps to arg1 1, and result 2 maps to arg1 5.
            if (result == 0) {
                message.arg1 = 1;
                message.obj = downloadTask;
                downloadTask.notifyChanged(true);
            } else if(result == 2){
                message.arg1 = 5;
                message.obj = downloadTask;
            } else{
                Bundle data = message.getData();
                
                // On failure, a task with status 8 has its APK deleted and sends arg1 3, and
                // status 2 sends arg1 4; both clear the error. Any other status sends arg1 2, with
                // the error text under info:err.
                if (downloadTask.getStatus() == 8) {
                    downloadTask.notifyError();
                    message.arg1 = 3;
                    ApkFileUtils.deleteApkFile(downloadTask);
                    error = null;
                } else if ((downloadTask.getStatus() == 2)) {
                    downloadTask.notifyFinished();
                    message.arg1 = 4;
                    error = null;
                } else {
                    downloadTask.notifyChanged(false);
                    message.arg1 = 2;
                }
                data.putString("info:err", error);
                message.obj = downloadTask;
            }
            DownloadManager.handler.sendMessage(message);
        }
    }
