/*
 * Receives one Android Message per call.
 */
package com.mellario.appdb;

import android.os.Message;

public interface MessageCallback {
    void onMessage(Message message);
}
