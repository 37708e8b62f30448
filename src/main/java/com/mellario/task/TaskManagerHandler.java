/*
 * Passes each message's what value to TaskManager's listeners as a status, on the looper given at
 * construction.
 */
package com.mellario.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class TaskManagerHandler extends Handler {

    final TaskManager manager;

    TaskManagerHandler(TaskManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message message) {
        this.manager.notifyListeners(message.what);
    }
}
