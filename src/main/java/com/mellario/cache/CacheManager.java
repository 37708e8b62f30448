package com.mellario.cache;

import com.mellario.receiver.PackageListener;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskRegistry;

import java.util.HashMap;

/**
 * Registered as a package listener when the class loads and again on each getInstance, since
 * clear() removes it.
 */
public final class CacheManager implements PackageListener {
	
	private static final CacheManager instance = new CacheManager();
	
	private static final HashMap<String, DownloadTask> cache = new HashMap<String, DownloadTask>();
	
	private CacheManager() {
		PackageReciver.addListener(this);
	}
	
	/**
	 * 获取单例实例
	 *
	 * @return CacheManager
	 */
	public static CacheManager getInstance() {
		PackageReciver.addListener(instance);
		return instance;
	}
	
	/**
	 * <p>
	 * 验证新增下载任务
	 * </p>
	 *
	 * @param task DownloadTask
	 * @return 已缓存的任务，或传入的任务
	 */
	public static DownloadTask resolve(DownloadTask task) {
		if(task == null) {
			return null;
		} else {
			/* 缓存此实例 */
			DownloadTask cachedTask = getInstance().putIfAbsent(task);
			
			/* 任务仍然有效 */
			if(cachedTask==null) {
				// Only a new task is checked: an installed task under the same package name gives
				// status 5 when the new version code is higher, else 6.
				DownloadTask oldTask = TaskRegistry.tasksByName.get(task.packageName);
				if(oldTask!=null) {
					/* 有新版本可更新 */
					if(oldTask.versionCode<task.versionCode) {
						task.setStatus(5);
					} else {
						task.setStatus(6);
					}
				}
			} else {
				// A cached task for the same package and version replaces the argument, so callers
				// share one object.
				task = cachedTask;
			}
			
			/* 返回赋值 */
			return task;
		}
	}
	
	/**
	 * 判断键是否存在，如果存在则返回当前值，不存在则放入并返回空
	 *
	 * @param task 新任务
	 * @return 已有任务
	 */
	private static DownloadTask putIfAbsent(DownloadTask task) {
		// Tasks with id -1 are never cached, so each one is treated as new.
		if(task.id != -1) {		//检查ID是否有效
			String cacheKey = key(task.packageName, task.versionCode);
			DownloadTask oldTask = null;
			// Lookup and insert hold the lock together, so two threads never both insert.
			synchronized(instance) {
				/* 获取缓存数据 */
				oldTask = cache.get(cacheKey);
				if(oldTask==null) {
					/* 旧缓存是空，则赋值并返回空 */
					cache.put(cacheKey, task);
				}
			}
			// The task cached earlier, or null when this one was just cached.
			return oldTask;
		}
		
		/* 返回空表示新任务有效 */
		return null;
	}
	
	/**
	 * 根据packageName和versionCode获取
	 *
	 * @param packName 应用包名
	 * @param versionCode 版本号
	 * @return 缓存中的任务
	 */
	public static DownloadTask getEntry(String packName, int versionCode) {
		String resourceKey = key(packName, versionCode);
		synchronized (instance) {
			return cache.get(resourceKey);
		}
	}

	/** Joins name and version with a ':', which no package name holds. */
	private static String key(String packName, int versionCode) {
		return packName + ":" + versionCode;
	}
	
	/**
	 * <p>
	 * 清除缓存资源并移除包监听
	 * </p>
	 *
	 */
	public static void clear() {
		PackageReciver.removeListener(instance);
		synchronized (instance) {
			cache.clear();
		}
	}
	
	@Override
	public void onPackageAdded(String packName, int versionCode) {
		if (instance != null) {
			// getEntry locks the same monitor again; Java locks are reentrant, so this cannot
			// deadlock.
			synchronized (instance) {
				DownloadTask task= getEntry(packName, versionCode);
				if(task!=null) {
					task.setStatus(6);
				}
			}
		}
	}

	@Override
	public void onPackageRemoved(String packName, int versionCode, int newVersionCode) {
		if (instance != null) {
			synchronized (instance) {
				DownloadTask task= getEntry(packName, versionCode);
				if(task!=null) {
					task.setStatus(1);
				}
			}
		}
	}
}
