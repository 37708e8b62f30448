/*
 * Shows the details of one download task. createPage reads the two-element "info_key" string array
 * from the intent, looks the task up in CacheManager, and wraps it in a DetailPage. Dialog 1
 * confirms deleting the task. Its left button sets status 8 on the task held in pendingData and
 * passes it to DownloadManager.startTask. The Back key closes any dialog.
 */
package com.mellario.appmanager.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.DetailPage;
import com.mellario.appmanager.widget.TipDialog;
import com.mellario.cache.CacheManager;
import com.mellario.task.DownloadTask;

/**
 * 应用详情页面
 */
public class DetailActivity extends BusinessActivity {

    /**
     * 根据Intent中传入的key取得对应的任务
     */
    @Override
    protected final BasePage createPage() {

        final Intent intent = getIntent();
        final String[] key = intent.getStringArrayExtra("info_key");
        // The second element is parsed as an int: {"abc", "3"} looks up getEntry("abc", 3), and
        // parseInt throws NumberFormatException if that element is not a number.
        final DownloadTask info = CacheManager.getInstance().getEntry(key[0], Integer.parseInt(key[1]));
        return new DetailPage(this, info);
    }

    @Override
    public final boolean onDialogKey(int dialogID, int keyCode, KeyEvent event) {
        final boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through dismissDialogSafely, so the dialog is also removed and rebuilt
                // on its next show.
                dismissDialogSafely(dialogID);
                handled = true;
                break;
            default:
                handled = super.onDialogKey(dialogID, keyCode, event);
        }
        return handled;
    }

    @Override
    public final boolean onDialogClick(int dialogID, View clicked) {
        final boolean handled;
        final int clickedID = clicked.getId();

        switch (dialogID) {
            case 1:
                if (clickedID == TipDialog.leftButtonId) {
                    if (pendingData != null) {
                        final DownloadTask info = (DownloadTask) pendingData;
                        // Status 8 followed by startTask is the same pair DownloadActivity runs
                        // for its delete item.
                        info.setStatus(8);
                        DownloadManager.startTask(getApplicationContext(), info);
                    }
                }
                // Both buttons close the dialog; only the left one acts on the task.
                dismissDialogSafely(dialogID);
                handled = true;
                break;
            default:
                handled = super.onDialogClick(dialogID, clicked);
                break;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int ID) {

        final Dialog dialog;
        switch (ID) {
            case 1:
                // 删除下载任务确认
                dialog = TipDialog.newMessageDialog(this, ID, this, "你确定要删除该下载任务吗?");
                break;
            default:
                dialog = super.onCreateDialog(ID);
        }

        return dialog;
    }

}
