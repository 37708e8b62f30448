/*
 * Passes each message's what value to TaskRegistry's listeners, on the main looper that
 * TaskRegistry supplies.
 */
package com.mellario.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class TaskRegistryHandler extends Handler {

    final TaskRegistry registry;

    TaskRegistryHandler(TaskRegistry registry, Looper looper) {
        super(looper);
        this.registry = registry;
    }

    @Override
    public final void handleMessage(Message message) {
        // 更新所有的状态
        this.registry.notifyListeners(message.what);
    }
}
