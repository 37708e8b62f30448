/*
 * Deletes the file at a path when run, ignoring a null path and the delete result.
 */
package com.mellario.appdb;

import java.io.File;

/**
 * 删除文件任务.
 * 
 */
final class DeleteFileTask implements Runnable {

	private final String filePath;

	DeleteFileTask(final String filePath) {
		this.filePath = filePath;
	}

	public final void run() {
		if (filePath != null) {
			new File(filePath).delete();
		}
	}
}
