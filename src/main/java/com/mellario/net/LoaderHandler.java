/*
 * Delivers image-load messages on the given looper and forwards each one to the owning loader's
 * callback, read at delivery time.
 */
package com.mellario.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 图片读取完成后的消息处理
 */
final class LoaderHandler extends Handler {

	final ImageLoader imageLoader;

	LoaderHandler(ImageLoader imageLoader, Looper looper) {
		super(looper);
		this.imageLoader = imageLoader;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (imageLoader.callback != null) {
			imageLoader.callback.onMessage(msg);
		}
	}

}
