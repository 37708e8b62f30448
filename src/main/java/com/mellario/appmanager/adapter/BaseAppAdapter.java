/*
 * Keeps the status button and progress bar of each visible download-task row in step with package
 * install and remove events and download messages. The constructor registers the adapter with
 * PackageReciver and DownloadManager, and release removes both registrations. Each event is mapped
 * to an on-screen row by findHolder, which matches the task id and version code. Rows that are not
 * attached are skipped and show the new state when they are next bound. updateStatus turns a
 * task's status and progress into a drawable and a bar, handleStatusClick changes the status and
 * hands the task to DownloadManager, and subclasses supply the status view and progress bar of a
 * row.
 */
package com.mellario.appmanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.adapter.BaseListAdapter;
import com.mellario.appdb.AppInfoDao;
import com.mellario.appdb.MessageCallback;
import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.util.AppActions;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.cache.CacheManager;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;

import java.io.File;
import java.util.List;

/**
 * 用于应用列表的 Adapter 基类.
 * 
 * <p>
 * 处理与列表下载显示状态相关的事件.
 * <p>
 * <p>
 * 监听应用安装状态发生变化的事件.
 * <p>
 * 子类可重写 {@link #onAppInstalled(DownloadTask)} 方法处理应用安装广播通知
 * 
 * 
 * 父类完成了以下工作:
 * <p>
 * (1)在广播中监听应用的安装和卸载, 并在安装成功后更新UI<br>
 * (2)在广播中监听应用下载状态的变化, 并最后完成提示信息<br>
 * (3)提供 updateStatus 方法, 来更新下载状态, 按键显示, 进度条显示<br>
 * <a href="#handleStatusClick(AppItemViewHolder)">
 * <b>handleStatusClick(AppItemViewHolder)</b>
 * </a> 方法提供了公用的下载行为.<br>
 * </p>
 * 
 */
public abstract class BaseAppAdapter extends BaseListAdapter<DownloadTask> implements
        MessageCallback {

    /**
     * Registers for package install and remove events and for download events; release removes
     * both registrations.
     */
    public BaseAppAdapter(Activity activity, List<DownloadTask> items) {
        super(activity, items);
        PackageReciver.addListener(this);
        DownloadManager.addListener(this);
    }

    /**
     * Scans only the children currently attached to listView, so a task whose row is scrolled off
     * returns null and its event is dropped. An id of -1, or a listView that has not been set,
     * also gives null.
     */
    private AppItemViewHolder findHolder(int id, int versionCode) {
        if (id == -1 || listView == null) {
            return null;
        }
        int count = listView.getChildCount();
        AppItemViewHolder holder;
        DownloadTask item;
        for (int i = 0; i < count; i++) {
            // Children without a tag are skipped, and any tag present is cast to
            // AppItemViewHolder.
            holder = (AppItemViewHolder) listView.getChildAt(i).getTag();
            if (holder != null) {
                item = (DownloadTask) holder.item;
                // Both id and versionCode must match, so two versions of the same app listed at
                // once are told apart.
                if (item != null && item.id == id && item.versionCode == versionCode) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * 更新下载状态对应的按键显示和进度条显示.
     */
    protected static void updateStatus(TextView statusView, ProgressBar progressBar, DownloadTask task) {
        int status = task.getStatus();
        // The resume drawable is the default and is kept for statuses 2 and 3, whose progress is
        // left as the task reports it.
        int drawableRes = R.drawable.icon_btn_list_resume;
        int percent = task.getProgress();

        switch (status) {
            // Status -1 keeps the task's progress, so a partial bar stays visible under the pause
            // drawable. For example, progress 40 shows the bar at 40.
            case -1:
                drawableRes = R.drawable.icon_btn_list_pause;
                break;
            case 0:
                drawableRes = R.drawable.icon_btn_list_dowait;
                break;
            case 2:
            case 3:
                break;
            case 4:
                // For install, download, installed and update there is no running transfer, so
                // percent is forced to 0 to hide the bar.
                percent = 0;
                drawableRes = R.drawable.icon_btn_list_install;
                break;
            case 1:
                percent = 0;
                drawableRes = R.drawable.icon_btn_list_download;
                break;
            case 6:
                drawableRes = R.drawable.icon_btn_list_insted;
                percent = 0;
                break;
            case 5:
                percent = 0;
                drawableRes = R.drawable.icon_btn_list_update;
                break;
            default:
                drawableRes = R.drawable.icon_btn_list_download;
                break;
        }

        // progressBar may be null, but statusView is used without a check and must be non-null.
        if (progressBar != null) {
            // A bar at 0 or 100 is hidden. A task in status 2 reporting 100 therefore shows no
            // bar, while 37 shows it at 37.
            if (percent == 0 || percent == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(percent);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        statusView.setBackgroundResource(drawableRes);
    }

    /**
     * 根据包名和版本码刷新应用下载状态.
     */
    private void refreshItem(String packageName, int versionCode) {
        CacheManager.getInstance();
    	// A null cache entry means no row is looked up or redrawn.
    	DownloadTask task = CacheManager.getEntry(packageName, versionCode);
        if (task != null) {
            AppItemViewHolder holder = findHolder(task.id, versionCode);
            if (holder != null) {
                // Redraws from the row's own holder.item, not from the cache entry, so the row's
                // task object decides what is shown.
                updateStatus(getStatusView(holder), getProgressBar(holder), (DownloadTask) holder.item);
            }
        }
    }

    protected abstract TextView getStatusView(AppItemViewHolder holder);

    /**
     * 应用安装成功后, 如果该app已存在于列表中, 应更新列表中按钮显示的状态.
     * 并提供机会给子类, 让其据需在该App被安装后, 实现自定义功能.
     */
    public final void onPackageAdded(String packageName, int versionCode) {
        CacheManager.getInstance();
    	DownloadTask task = CacheManager.getEntry(packageName, versionCode);
        if (task != null) {
            // onAppInstalled is reached only when the app's row is visible, so subclasses get no
            // callback for a row that is scrolled off.
            AppItemViewHolder holder = findHolder(task.id, versionCode);
            if (holder != null) {
                updateStatus(getStatusView(holder), getProgressBar(holder), task);
                onAppInstalled(task);
            }
        }
    }

    /**
     * 刷新旧版本和新版本对应的列表项状态.
     */
    public final void onPackageRemoved(String packageName, int oldCode, int newCode) {
        // Either version may have a row. refreshItem does nothing for a version with no cache
        // entry or no visible row.
        refreshItem(packageName, oldCode);
        refreshItem(packageName, newCode);
    }

    /**
     * 应用安装成功后, 提供机会给子类, 让其据需在该App被安装后, 实现自定义功能.
     */
    protected void onAppInstalled(DownloadTask app) {

    }

    protected abstract ProgressBar getProgressBar(AppItemViewHolder holder);

    /**
     * 下载状态更新.
     * 
     * <p>
     * 1, 更新下载状态 <br>
     * 2, 更新下载进度 <br>
     * </p>
     * 
     */
    public void onMessage(Message msg) {
        DownloadTask app = (DownloadTask) msg.obj;
        if (app == null) {
            // The image loader's messages carry no task: the base paints the loaded icon.
            super.onMessage(msg);
            return;
        }
        // While flinging, events are dropped when the visible window is more than 3 rows from both
        // ends. With 100 rows and rows 40–47 showing the event is ignored, while rows 2–9 still
        // process it. Dropped events are not replayed.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (listView != null && listView.getFirstVisiblePosition() > 3
                    && listView.getLastVisiblePosition() < getCount() - 3) {
                // 这些事件用户不可见，忽略
                return;
            }
        }
        AppItemViewHolder holder = findHolder(app.id, app.versionCode);
        if (holder == null || holder.item == null) {
            return;
        }
        // Codes 1000 and 1001 redraw only the matching row, and 1000 first shows any "info:err"
        // text as a toast. Code 1002 rebuilds the whole list, but only when a matching row is
        // visible. Other codes are ignored.
        switch (msg.what) {
            case 1000:
                Bundle b = msg.getData();
                String errMsg = b.getString("info:err");
                if (errMsg != null) {
                    ToastHelper.show(errMsg);
                }
                updateStatus(getStatusView(holder), getProgressBar(holder), app);
                break;
            case 1001:
                updateStatus(getStatusView(holder), getProgressBar(holder), app);
                break;
            case 1002:
                notifyDataSetChanged();
                break;
        }
    }

    /**
     * Transitions: -1 becomes 2, and 2 or 3 becomes -1, each then passed to startTask. Status 4
     * installs the APK or, if its file is gone, falls back to 1. Statuses 1 and 5 go to startTask
     * unchanged, and any other status does nothing. The status is set before startTask, so the
     * task already carries the new value when passed.
     */
    protected final void handleStatusClick(AppItemViewHolder holder) {
        // Uses the application instance as context rather than the adapter's activity.
        Context ctx = AppManagerApplication.instance;
        DownloadTask item = (DownloadTask) holder.item;
        if (item == null) {
            return;
        }
        switch (item.getStatus()) {
            case -1:
                // 用户手动点击继续
            	item.setStatus(2);
            	DownloadManager.startTask(ctx,item);
                break;
            case 2:
            	// 用户点暂停
            	item.setStatus(-1);
            	DownloadManager.startTask(ctx,item);
                break;
            case 3:
            	// 用户点等待中
            	item.setStatus(-1);
            	DownloadManager.startTask(ctx,item);
            	break;
            case 4:
                File apkFile = new File(item.apkPath);
                if (apkFile.exists()) {
                    AppActions.install(ctx, item);
                } else {
                	// No download event follows this path, so the row is redrawn here directly
                	// after the status is reset to 1 and the app's database record is removed.
                	item.setStatus(1);
                    AppInfoDao.getInstance(ctx);
                    AppInfoDao.removeUninstalledApp(item.packageName);
                    updateStatus(getStatusView(holder), getProgressBar(holder), item);
                    ToastHelper.show("文件被删除,需要重新下载!");
                }
                break;
            case 1:
            case 5:
            	DownloadManager.startTask(ctx,item);
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
    	PackageReciver.removeListener(this);
        DownloadManager.removeListener(this);
        super.release();
    }

    /**
     * A status_text tap goes to handleStatusClick. Any other tapped view carrying a holder tag
     * opens the detail page, which requires context to be an Activity.
     */
    public void onClick(View v) {
        AppItemViewHolder holder = (AppItemViewHolder) v.getTag();
        if (holder != null) {
            if (v.getId() == R.id.status_text) {
                handleStatusClick(holder);
            } else {
                AppActions.openDetail((Activity) context, (DownloadTask) holder.item);
            }
        }
    }
}
