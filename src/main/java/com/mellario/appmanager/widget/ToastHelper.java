/*
 * Shows short toasts through one shared Toast, so a new message replaces the text of the current
 * one instead of queuing another.
 */
package com.mellario.appmanager.widget;

import android.text.TextUtils;
import android.widget.Toast;

import com.mellario.appmanager.AppManagerApplication;

public final class ToastHelper {

    private static Toast toast;

    public static void show(String text) {
        // Null or empty text is skipped. The Toast is created on first use with the application
        // instance, so calls must come from a thread with a Looper, normally the main thread.
        if (!TextUtils.isEmpty(text)) {
            if (toast == null) {
                toast = Toast.makeText(AppManagerApplication.instance, text, Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

}
