/*
 * Hosts a DownloadPage that lists download tasks. showDeleteDialog stores a task and its adapter,
 * then shows dialog 1: a menu titled with the app name and built from downloadMenuItems. Tapping a
 * menu row dismisses the dialog, sets the task to status 8, hands it to DownloadManager.startTask,
 * and removes it from the adapter. onPrepareDialog then replaces the title with the name passed
 * through AppActions.stripBraces.
 */
package com.mellario.appmanager.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.HomeAppAdapter;
import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.DownloadPage;
import com.mellario.appmanager.util.AppActions;
import com.mellario.appmanager.widget.TipDialog;
import com.mellario.task.DownloadTask;

public class DownloadActivity extends BusinessActivity {

    private HomeAppAdapter adapter;
    /**
     * Static and shared by every instance; it holds one entry whose action keeps the default
     * ACTION_DELETE.
     */
    private static MenuItem[] downloadMenuItems = new MenuItem[] {
            new MenuItem("删除")
    };

    @Override
    protected final BasePage createPage() {
        return new DownloadPage(this);
    }

    /**
     * Sets the adapter along with the task; onClick calls removeItem on this adapter, so use this
     * method rather than showDialogWith for dialog 1.
     */
    public final void showDeleteDialog(Object pendingData, HomeAppAdapter adapter) {
        this.pendingData = pendingData;
        this.adapter = adapter;
        showDialog(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the menu rows built in onCreateDialog carry this id, and each row's tag is its
            // MenuItem.
            case R.id.dialog_item_text:
                if (pendingData != null) {
                    final DownloadTask task = (DownloadTask) pendingData;
                    final MenuItem menuItem = (MenuItem) v.getTag();
                    // dismissDialogSafely also removes the dialog, so the next task shown gets a
                    // freshly built menu.
                    dismissDialogSafely(1);
                    switch (menuItem.action) {
                        case MenuItem.ACTION_DELETE:
                            task.setStatus(8);
                            DownloadManager.startTask(this, task);
                            // Activity可以通过adapter对数据进行操作
                            adapter.removeItem(task);
                            // Tells the list to redraw after the task row is removed.
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            default:
                break;
        }
        // Every click reaches here, menu rows included, so the page's onClick also sees them.
        super.onClick(v);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // pendingData is null when no task was set; dialog 1 then falls back to the framework
        // default.
        final DownloadTask task = (DownloadTask) pendingData;
        final Dialog dialog;
        switch (id) {
            case 1:
                if (task != null) {
                    TipDialog tipDialog = TipDialog.newTitleDialog(
                            this,
                            1,
                            this,
                            task.appName);
                    dialog = tipDialog;
                    final Context context = tipDialog.getContext();
                    final LinearLayout customPanel = new LinearLayout(context);
                    final WindowManager.LayoutParams alp = tipDialog.getWindow().getAttributes();
                    // Each row is as wide as the dialog window's width attribute, and its height
                    // wraps the content.
                    final ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(alp.width,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    customPanel.setOrientation(LinearLayout.VERTICAL);
                    customPanel.setPadding(4, 4, 4, 4);
                    customPanel.setLayoutParams(lParams);
                    DialogItemView dialogItemView = null;
                    for (MenuItem menuItem : downloadMenuItems) {
                        dialogItemView = new DialogItemView(this);
                        String title = menuItem.label;
                        if (!TextUtils.isEmpty(title)) {
                            dialogItemView.text.setText(title);
                        }
                        dialogItemView.text.setTag(menuItem);
                        dialogItemView.text.setOnClickListener(this);
                        customPanel.addView(dialogItemView.view, lParams);
                    }

                    // The loop leaves the last row in dialogItemView, so only that row's divider
                    // is hidden; with the single delete entry, that row has no divider.
                    if (dialogItemView != null) {
                        dialogItemView.hideDivider();
                    }

                    tipDialog.setCenterView(customPanel);

                } else {
                    dialog = super.onCreateDialog(id);
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int ID, Dialog dialog) {
        if (dialog != null) {
            if (ID == 1) {
                // Casts pendingData to DownloadTask, so dialog 1 must only be shown after
                // showDeleteDialog has set a task.
                final String name = AppActions.stripBraces(((DownloadTask) pendingData).appName);
                final TextView titleView = (TextView) dialog.findViewById(R.id.titileText);
                titleView.setText(name);
            }
        }
        super.onPrepareDialog(ID, dialog);
    }

}
