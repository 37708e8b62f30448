/*
 * Plain data holder with public fields and an empty Integer-to-Integer map created for each
 * instance.
 */
package com.mellario.appdb;

import java.util.HashMap;

/**
 * 应用程序下载状态类.
 * 
 */
public final class DownloadTaskState {

	public int fileSize;
	public int versionCode;
	public int threadCount;
	public int downloadedBytes;
	public String location;
	public HashMap<Integer, Integer> threadOffsets = new HashMap<Integer, Integer>();
}
