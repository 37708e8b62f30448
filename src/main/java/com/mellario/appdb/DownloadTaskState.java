package com.mellario.appdb;

import java.util.HashMap;

/**
 * 应用程序下载状态类.
 * 
 */
public final class DownloadTaskState {

	/**
	 * Holds a per-thread download position, keyed by thread number, for a multi-thread download.
	 */
	public int appId;
	public int taskId;
	public int threadCount;
	public int fileSize;
	public String filePath;
	public HashMap<Integer, Integer> threadOffsets = new HashMap<Integer, Integer>();
}
