package com.mellario.task;

/**
 * Callbacks for one task's lifecycle.
 */
public interface DownloadTaskListener {

    /**
     * 当任务被添加或激活时触发
     *
     * @param task 下载的任务实例
     */
    void onAdded(DownloadTask task);

    /**
     * 当任务状态改变或下载进度改变时被触发
     *
     * @param task     下载的任务实例
     * @param progress 状态改变还是进度改变,true表示进度改变
     */
    void onChanged(DownloadTask task, boolean progress);

    /**
     * 当任务被删除或停止的时候被触发
     *
     * @param task 下载的任务实例
     */
    void onRemoved(DownloadTask task);

    /**
     * 当任务下载完成的时候被触发
     *
     * @param task 下载的任务实例
     */
    void onFinished(DownloadTask task);

    /**
     * 当任务出现错误的时候被触发
     *
     * @param task 下载的任务实例
     */
    void onError(DownloadTask task);

}
