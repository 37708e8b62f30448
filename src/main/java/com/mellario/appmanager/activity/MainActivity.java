/*
 * Main screen hosting a MainPage, whose tool page is an AppManagerTab. onCreate registers a
 * receiver for storage media broadcasts. onDestroy unregisters it and clears the image cache, task
 * registry, task manager and cache manager. showDialogFor stores the selected task and its
 * adapter, which three dialogs share. Dialog 0 is an action menu chosen by task status. Dialog 1
 * confirms deleting one package. Dialog 2 confirms clearing all packages. onClick and
 * onDialogClick read that stored pair back. Back must be pressed twice within 2000 ms to exit.
 */
package com.mellario.appmanager.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.ManageAppAdapter;
import com.mellario.appmanager.activity.listing.AppManagerTab;
import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.MainPage;
import com.mellario.appmanager.report.DataReporter;
import com.mellario.appmanager.receiver.SdcardChangeReciver;
import com.mellario.appmanager.util.AppActions;
import com.mellario.appmanager.widget.TipDialog;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.cache.CacheManager;
import com.mellario.cache.ImageCache;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.session.AppLogger;
import com.mellario.session.SessionIdLoader;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;
import com.mellario.task.TaskRegistry;

import java.io.File;

public class MainActivity extends BusinessActivity {

    /**
     * Static: each onCreate replaces it, and onDestroy unregisters it and sets it to null.
     */
    private static SdcardChangeReciver sdcardReceiver;

    /**
     * Menu for tasks whose status is not 6; installedMenuItems is used for status 6.
     */
    private static ActionMenuItem[] notInstalledMenuItems = new ActionMenuItem[] {
            new ActionMenuItem(ActionMenuItem.ACTION_INSTALL_FREE_FLOW,
                    "免流量安装"),
            new ActionMenuItem(ActionMenuItem.ACTION_DELETE_APK, "删除安装包")
    };

    /**
     * Used when the task status is 6: open the app, or delete its package.
     */
    private static ActionMenuItem[] installedMenuItems = new ActionMenuItem[] {
            new ActionMenuItem(ActionMenuItem.ACTION_OPEN_APP, "打 开 应 用"),
            new ActionMenuItem(ActionMenuItem.ACTION_DELETE_APK, "删除安装包")
    };

    /**
     * Both labels are read from AppManagerApplication.instance when the class loads, so that
     * instance must already be set.
     */
    private static final String deleteApkLabel = AppManagerApplication.instance.getString(R.string.tool_delete_apk);

    private static final String clearApkLabel = AppManagerApplication.instance.getString(R.string.tool_clear_apk);

    /* 数据更新处理 */
    private Object selectedItem;
    private ManageAppAdapter adapter;

    @Override
    protected final BasePage createPage() {
        return new MainPage(this);
    }

    /**
     * 缓存选中的数据和adapter，并显示给定的对话框
     */
    public final void showDialogFor(int DialogID, Object item, ManageAppAdapter adapter) {
        // selectedItem and adapter stay set after the dialog closes, so a follow-up dialog (menu,
        // then confirm) can reuse them.
        selectedItem = item;
        this.adapter = adapter;
        // A dialog kept from an earlier show holds that task's title, icon and menu.
        removeDialog(DialogID);
        showDialog(DialogID);
    }

    @Override
    public final boolean onDialogClick(int dialogID, View clicked) {
        final int clickedID = clicked.getId();
        // Dismisses for every button before acting, and the method always reports the click as
        // handled.
        dismissDialogSafely(dialogID);
        switch (dialogID) {
            case 1:
                // 删除单个安装包
                if (clickedID == TipDialog.leftButtonId) {
                    if (selectedItem != null && adapter != null) {
                        final DownloadTask info = (DownloadTask) selectedItem;
                        // A file already gone is skipped and the row is still removed.
                        final File apk = new File(info.apkPath);
                        if (apk.exists()) {
                            apk.delete();
                        }
                        // The row is removed from the list whether or not the file existed.
                        adapter.removeItem(info);
                    }
                }
                break;
            case 2:
                // 清除全部安装包
                if (clickedID == TipDialog.leftButtonId) {
                    // Only clears when the visible page is the AppManagerTab; any other tab makes
                    // the confirm button do nothing.
                    final BasePage currentPage = ((MainPage) page).getCurrentPage();
                    if (currentPage instanceof AppManagerTab) {
                        ((AppManagerTab) currentPage).clearInstalledApks();
                    }
                }
                break;
        }
        return true;
    }

    public final AppManagerTab getAppManagerTab() {
        // Assumes MainPage's tool page is an AppManagerTab; any other page type fails the cast.
        return (AppManagerTab) ((MainPage) page).getToolPage();
    }

    /**
     * 监听back键 退出程序
     */
    private static long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // 快速点击两次back键退出程序
        final long currentTime = SystemClock.uptimeMillis();
        // lastBackPressTime is static and starts at 0. Example: a press at uptime 10000 gives
        // 10000 > 2000, so it shows a toast and stores 10000; a press at 11500 gives a gap of
        // 1500, so the activity finishes; a press at 13000 gives 3000 and shows the toast again.
        if ((currentTime - lastBackPressTime) > 2000) {
            lastBackPressTime = currentTime;
            ToastHelper.show(getString(R.string.note_exit));
        } else {
            finish();
        }
    }

    /**
     * 管理应用点击的处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Menu rows built for dialog 0 carry this id, and each row's tag is its
            // ActionMenuItem.
            case R.id.dialog_item_text:
                if (selectedItem != null) {
                    final DownloadTask task = (DownloadTask) selectedItem;
                    final ActionMenuItem menuItem = (ActionMenuItem) v.getTag();
                    // Closes and removes the menu first, so the next selected task gets a rebuilt
                    // menu.
                    dismissDialogSafely(0);
                    switch (menuItem.action) {
                        case ActionMenuItem.ACTION_INSTALL_FREE_FLOW:
                            AppActions.install(AppManagerApplication.instance, task);
                            break;
                        case ActionMenuItem.ACTION_DELETE_APK:
                            // Chains to the delete confirmation with the same task and adapter;
                            // showDialogFor removes any cached dialog 1 first.
                            showDialogFor(1, task, adapter);
                            break;
                        case ActionMenuItem.ACTION_OPEN_APP:
                            AppLogger.openApp(MainActivity.this, task.packageName);
                            break;
                    }
                }
                break;
            default:
                // Menu row clicks stop here; all other views go to the page.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the media filter is registered: the Application's PackageChangeReceiver already
        // takes the package broadcasts, which would otherwise be handled twice.
        sdcardReceiver = new SdcardChangeReciver();
        // Media broadcasts only match with the "file" scheme.
        final IntentFilter sdcardFilter = new IntentFilter();
        sdcardFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        sdcardFilter.addAction("android.intent.action.MEDIA_REMOVED");
        sdcardFilter.addAction("android.intent.action.MEDIA_SHARED");
        sdcardFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        sdcardFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        sdcardFilter.addAction("android.intent.action.MEDIA_EJECT");
        sdcardFilter.addDataScheme("file");
        // Registered on this activity, so onDestroy must unregister it.
        registerReceiver(sdcardReceiver, sdcardFilter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final DownloadTask task = (DownloadTask) selectedItem;
        final Dialog dialog;
        switch (id) {
            case 1:
                // Uses task without a null check, so selectedItem must be set before dialog 1 is
                // shown. The icon is the Bitmap ImageCache holds under the task's file name.
                dialog = TipDialog.newTitledMessageDialog(
                        this,
                        id,
                        this,
                        task.appName,
                        deleteApkLabel);
                ((TipDialog) dialog).setCenterIcon((Bitmap) ImageCache.getInstance(AppManagerApplication.instance)
                        .get(task.getFileName()));
                ((TipDialog) dialog).setSubMessage("删除安装包不会卸载您的应用");
                break;
            case 0:
                // 应用操作菜单
                if (task != null) {
                    TipDialog tipDialog = TipDialog.newTitleDialog(
                            this,
                            0,
                            this,
                            task.appName);
                    dialog = tipDialog;
                    final Context context = tipDialog.getContext();
                    final LinearLayout customPanel = new LinearLayout(context);
                    final WindowManager.LayoutParams alp = tipDialog.getWindow().getAttributes();
                    final ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(alp.width,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    customPanel.setOrientation(LinearLayout.VERTICAL);
                    customPanel.setPadding(4, 4, 4, 4);
                    customPanel.setLayoutParams(lParams);
                    ActionMenuItem[] menuItems = notInstalledMenuItems;
                    // Example: status 6 gives open and delete; any other status gives install and
                    // delete.
                    if (task.getStatus() == 6) {
                        menuItems = installedMenuItems;
                    }
                    DialogItemHolder dialogItemView = null;
                    for (ActionMenuItem menuItem : menuItems) {
                        dialogItemView = new DialogItemHolder(this);
                        String title = menuItem.label;
                        if (!TextUtils.isEmpty(title)) {
                            dialogItemView.text.setText(title);
                        }
                        dialogItemView.text.setTag(menuItem);
                        dialogItemView.text.setOnClickListener(this);
                        customPanel.addView(dialogItemView.view, lParams);
                    }

                    // The loop leaves the last holder here, so only the bottom row loses its
                    // divider.
                    if (dialogItemView != null) {
                        dialogItemView.hideDivider();
                    }

                    tipDialog.setCenterView(customPanel);
                } else {
                    dialog = super.onCreateDialog(id);
                }
                break;
            case 2:
                // Dialog 2 does not read task, so it can be shown with no item selected.
                dialog = TipDialog.newMessageDialog(this, id, this, clearApkLabel);
                ((TipDialog) dialog).setSubMessage("删除安装包不会卸载您的应用");
                ((TipDialog) dialog).setClearIcon();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Analytics data is reported only when a session id is present.
        if (!TextUtils.isEmpty(SessionIdLoader.getSessionId())) {
            AnalyticsTracker.track(DataReporter.newInstance());
        }
        if (sdcardReceiver != null) {
            // Guarded by the null check, because the receiver is static and may already be
            // cleared.
            unregisterReceiver(sdcardReceiver);
            sdcardReceiver = null;
        }
        SdcardChangeReciver.clearListeners();
        SdcardChangeReciver.listener = null;
        ImageCache.getInstance(AppManagerApplication.instance).clear();
        TaskRegistry.reset();
        TaskManager.release();
        CacheManager.clear();
        // super runs last, so BaseActivity calls page.onDestroy after the shared caches are
        // cleared.
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int DialogID, Dialog dialog) {
        if (dialog != null) {
            if (DialogID == 0) {
                // Replaces the raw appName title with the stripBraces version each time the menu
                // is shown.
                final String name = AppActions.stripBraces(((DownloadTask) selectedItem).appName);
                final TextView titleView = (TextView) dialog.findViewById(R.id.titileText);
                titleView.setText(name);
            }
        }
        super.onPrepareDialog(DialogID, dialog);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
