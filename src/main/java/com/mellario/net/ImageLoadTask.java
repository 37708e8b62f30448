/*
 * Loads one task's image on a worker thread and reports back through the main-thread handler. The
 * bitmap is looked up by the task's file name in ImageLoader's shared cache. On a miss it is
 * downloaded with HttpUtils.downloadBytes and decoded, or for a local DownloadTask taken from the
 * installed package or its APK. A completion message with what and arg is posted even when request
 * is null or no bitmap was found.
 */
package com.mellario.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.mellario.session.AppLogger;
import com.mellario.task.BaseTask;
import com.mellario.task.DownloadTask;

/**
 * 下载图片的任务
 */
final class ImageLoadTask implements Runnable {

	/**
	 * Sent as both arg1 and arg2 of the completion message.
	 */
	int arg;

	/**
	 * Message code, taken from ImageLoader's messageWhat (0 or 1).
	 */
	int what;

	/** 下载任务 */
	BaseTask request;

	/** 通知主线程的句柄 */
	Handler handler;

	public ImageLoadTask(Handler handler, BaseTask request, int arg, int what) {
		this.request = request;
		this.arg = arg;
		this.what = what;
		this.handler = handler;
	}

	@Override
	public final void run() {
		if (null != request) {

			try {
				Bitmap bitmap = null;
				try {
					// An empty file name skips loading but still marks the task finished.
					String key = request.getFileName();
					if (!TextUtils.isEmpty(key)) {
						// 从缓存中获取
						bitmap = (Bitmap) ImageLoader.imageCache.get(key);
						if (bitmap == null) {
							if (request.isHttp()) {
								// 如果是http请求则下载文件
								byte[] data = HttpUtils.downloadBytes(request.getUrl());
								if (data != null && data.length > 0) {
									// 得到bitmap
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
									if (bitmap != null) {
										// 存入缓存
										ImageLoader.imageCache.put(key, bitmap, data);
									}
								}
							} else {
								// 否则读取本地应用图标
								if (request instanceof DownloadTask) {
									DownloadTask task = (DownloadTask) request;
									// 通过包名获取应用并获取图标
									bitmap = AppLogger.getAppIcon(ImageLoader.appContext.getPackageManager(), task.packageName);
									// The APK path is tried only when the package lookup gave no
									// icon.
									if (bitmap == null && task.apkPath != null) {
										// 如果没有则按图标地址获取
										Drawable drawable = AppLogger.getIconDrawable(ImageLoader.appContext, task.apkPath);
										if (drawable != null) {
											bitmap = ((BitmapDrawable) drawable).getBitmap();
										}
									}
									if (bitmap != null) {
										// 存入缓存
										ImageLoader.imageCache.put(key, bitmap);
									}
								}
							}
						}
					}
				} catch (NetworkException e) {
					e.printStackTrace();
				}
				// State 2 marks the attempt finished, also after a NetworkException or a miss. Any
				// other exception, such as a failed cast to BitmapDrawable, sets 3 instead.
				request.imageLoadState = 2;
			} catch (Exception ex) {
				ex.printStackTrace();
				request.imageLoadState = 3;
			}
		}
		// 发送消息通知回调处理
		handler.obtainMessage(what, arg, arg).sendToTarget();
	}
}
