/*
 * Receives a status number each time a task list reports a change.
 */
package com.mellario.task;

public interface StateListener {

    /**
     * 当状态改变时被回调
     */
    void onStateChanged(int state);

}
