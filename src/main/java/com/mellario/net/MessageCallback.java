package com.mellario.net;

import android.os.Message;

/**
 * 消息回调函数
 */
public interface MessageCallback {

	/**
	 * 消息处理函数
	 */
	void onMessage(Message message);

}
