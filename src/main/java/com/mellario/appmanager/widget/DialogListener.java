/*
 * Callbacks TipDialog uses to report button clicks and key presses, tagged with the dialog's
 * requestId; TipDialog ignores both return values.
 */
package com.mellario.appmanager.widget;

import android.view.KeyEvent;
import android.view.View;

/**
 * 
 * 对话框监听接口
 * 
 */
public interface DialogListener {

    boolean onDialogClick(int requestId, View v);

    boolean onDialogKey(int requestId, int keyCode, KeyEvent event);

}
