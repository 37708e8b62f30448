/*
 * Download listener that records a numeric status for each task event and reports it. Each
 * callback sets status to a fixed code, then hands the task to DataReporter, which reads status,
 * incomingRoad and remark from the task's listener, expected to be this object. searchKeyword is
 * one static value shared by all instances.
 */
package com.mellario.appmanager.model;

import com.mellario.appmanager.report.DataReporter;
import com.mellario.task.BaseTask;
import com.mellario.task.DownloadTaskListener;

public final class DownloadTask extends BaseTask implements DownloadTaskListener
{
	public static String searchKeyword;

	public String intro;
	/**
	 * Sent as incomingRoad with every report; setIncomingRoad replaces the default.
	 */
	public int incomingRoad = 72000;
	public String remark;

	/**
	 * Status codes sent: -1 not yet added, 0 added, 1 progress change, 2 state change, 3 removed, 4
	 * finished, 5 and 6 error.
	 */
	public int status = -1;

	public String savePath;

	public String groupName;

	public String typeText;

    public final void setIncomingRoad(int incomingRoad) {
		this.incomingRoad = incomingRoad;
	}

	public final String getRemark() {
		return remark;
	}

	public final void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
    public final void onAdded(com.mellario.task.DownloadTask task) {
		// Status is set before reporting because DataReporter reads it from the task's listener
		// when building the payload.
		this.status = 0;

		DataReporter.reportStateChange(task);
	}

	@Override
    public final void onChanged(com.mellario.task.DownloadTask task, boolean progress) {
        if (progress)
            status = 1;
        else
            status = 2;

		DataReporter.reportStateChange(task);
	}

	@Override
    public final void onError(com.mellario.task.DownloadTask task) {
        // The error code depends on whether apkPath ends in ".apk"; a null apkPath throws here.
        if (task.apkPath.endsWith(".apk"))
            status = 5;
        else
            status = 6;

		DataReporter.reportStateChange(task);
	}

	@Override
    public final void onFinished(com.mellario.task.DownloadTask task) {
		this.status = 4;

		DataReporter.reportStateChange(task);
	}

	@Override
    public final void onRemoved(com.mellario.task.DownloadTask task) {
		this.status = 3;

		DataReporter.reportStateChange(task);
	}
}
