/*
 * Public entry point that forwards each request to the package-private loaders. Paged calls turn
 * an offset into a start and an end 19 higher; for example offset 40 asks for start 40 and end 59.
 * Every call may throw the loader's NetworkException.
 */
package com.mellario.appmanager.remote;

import com.mellario.appmanager.model.AppRecord;
import com.mellario.appmanager.model.FileInfo;
import com.mellario.net.NetworkException;
import com.mellario.task.DownloadTask;

import java.util.List;

public final class AppRepository {
	public static List<AppRecord> getFrames() throws NetworkException {
		return FrameLoader.loadFrames();
	}

	public static List<DownloadTask> search(String key, int offset)
			throws NetworkException {
		return SearchLoader.searchApps(key, offset, offset + 19);
	}

	public static List<DownloadTask> getAppList(int listId, int offset)
			throws NetworkException {
		return AppListLoader.loadAppList(listId, offset, offset + 19);
	}

	public static FileInfo getDetail(int appId, int version, int appSource)
			throws NetworkException {
		return DetailLoader.loadDetail(appId, version, appSource);
	}

	public static List<DownloadTask> getDefaultList(int listId, int cnt)
			throws NetworkException {
		// cnt is passed through unchanged; no end index is computed for the default list.
		return AppListLoader.loadDefaultList(listId, cnt);
	}
}
