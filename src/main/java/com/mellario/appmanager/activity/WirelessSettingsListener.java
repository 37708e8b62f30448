/*
 * Handles the buttons of BusinessActivity's no-network dialog, id 2. The left button opens the
 * system wireless settings and leaves the dialog open. The right button asks the page to retry,
 * then closes the dialog.
 */
package com.mellario.appmanager.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.mellario.appmanager.activity.listing.LogoTab;
import com.mellario.appmanager.widget.DialogListener;
import com.mellario.appmanager.widget.TipDialog;

final class WirelessSettingsListener implements DialogListener {

    final BusinessActivity activity;

    WirelessSettingsListener(final BusinessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onDialogKey(final int ID, final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onDialogClick(final int ID, final View clicked) {
        // 左键打开网络设置，右键重试
        if (TipDialog.leftButtonId == clicked.getId()) {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
        if (TipDialog.rightButtonId == clicked.getId()) {
            ((LogoTab) activity.page).retry();
            activity.dismissDialogSafely(2);
        }
        // Always returns false, whichever button was pressed.
        return false;
    }
}
