/*
 * Runnable that builds a request packet for one task and hands it, together with a
 * ProgressReporter, to a Downloader. cancel aborts that transfer from another thread.
 */
package com.mellario.appdb;

import android.content.Context;

import com.mellario.session.AppLogger;
import com.mellario.session.Constants;
import com.mellario.session.DownloadConfig;
import com.mellario.session.PacketWriter;
import com.mellario.task.DownloadTask;
import com.mellario.thread.DownloadThread;

/**
 * 应用程序下载任务.
 * 
 */
final class DownloadJob implements Runnable {

	private Context context;
	private boolean running;
	private DownloadThread worker;
	private boolean openStore;
	private final Downloader transfer;
	private DownloadTask appInfo;

	public DownloadJob(Context context, DownloadTask appInfo) {
		this.transfer = new Downloader();
		this.context = context;
		this.appInfo = appInfo;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * The transfer is always aborted. The worker thread is also cancelled, but only when it has
	 * started, the transfer is connecting and the task status is 8.
	 */
	public final synchronized void cancel() {
		transfer.abort();
		if (worker != null && transfer.connecting && appInfo.getStatus() == 8) {
			worker.cancel();
		}
	}

	public final void run() {
		running = true;
		// The cast requires this job to run on a DownloadThread. Storing the reference lets cancel
		// reach that thread.
		worker = (DownloadThread) Thread.currentThread();
		// 默认文件下载目录
		if (DownloadConfig.subDir == null) {
			DownloadConfig.subDir = context.getPackageName();
		}
		final PacketWriter packet = new PacketWriter();
		packet.writeIntField(2000, appInfo.id);
		packet.writeIntField(2001, appInfo.versionCode);
		packet.writeBytesField(83, AppLogger.encode(Constants.channelId));
		packet.writeBytesField(2027, AppLogger.encode(appInfo.label));
		transfer.download(context, packet, appInfo, new ProgressReporter(this),
				openStore);
		running = false;
	}
}
