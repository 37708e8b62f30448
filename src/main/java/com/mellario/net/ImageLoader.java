/*
 * Starts background image loads and routes their completion to one callback on the main thread.
 * The constructor sets the static context and cache that ImageLoadTask reads. loadImage hands a
 * task to AnalyticsTracker.execute, and LoaderHandler passes the resulting message to callback.
 */
package com.mellario.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mellario.cache.ImageCache;
import com.mellario.task.BaseTask;
import com.mellario.thread.AnalyticsTracker;

/**
 * 读取图片文件
 */
public final class ImageLoader {

	/** 应用上下文 */
	static Context appContext;

	/** 缓存机制 */
	static ImageCache imageCache;

	/**
	 * Becomes the what of later completion messages: 0 until setMessageWhat sets 1.
	 */
	private int messageWhat = 0;

	MessageCallback callback;

	/** 主线程消息句柄 */
	private Handler handler = new LoaderHandler(this, Looper.getMainLooper());

	/**
	 * Every new loader replaces the static context and cache that all loaders share.
	 */
	public ImageLoader(Context context) {
		appContext = context.getApplicationContext();
		imageCache = ImageCache.getInstance(appContext);
	}

	public final void setMessageWhat() {
		messageWhat = 1;
	}

	/**
	 * 异步读取图片，完成后发送回调消息
	 */
	public final void loadImage(final int arg, final BaseTask request) {
		// State 1 means a load is running, so the same task is never queued twice.
		if (request.imageLoadState != 1) {
			request.imageLoadState = 1;
			ImageLoadTask imageLoadTask = new ImageLoadTask(handler, request, arg, messageWhat);
			// 如果文件存在就读取缓存 不存在则启线程下载
			AnalyticsTracker.execute(imageLoadTask);
		}
	}

	/**
	 * Read on the main thread when a message arrives; while it is null, messages are dropped.
	 */
	public final void setCallback(MessageCallback callback) {
		this.callback = callback;
	}

}
