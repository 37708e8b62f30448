/*
 * Adds two dialogs shared by its subclasses. Id 0 is a cancelable, indeterminate progress dialog
 * shown while data loads. Id 2 is the no-network prompt, whose buttons go to a
 * WirelessSettingsListener (retry, or open network settings).
 */
package com.mellario.appmanager.activity;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.mellario.appmanager.R;
import com.mellario.appmanager.widget.TipDialog;

public class BusinessActivity extends BaseActivity {

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Dialog dialog;
        switch (dialogId) {
            case 0:
                // 数据加载
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage("加载数据，请稍等...");
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(true);
                break;
            case 2:
                // 无网络连接提示
                dialog = TipDialog.newTwoLineDialog(this,
                        2,
                        new WirelessSettingsListener(this),
                        getString(R.string.retry),
                        getString(R.string.setting_net),
                        getString(R.string.no_connect_hint));
                break;
            default:
                // Other ids go to the framework default, which returns null unless a subclass
                // builds them first.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
}
