/*
 * Lists the download tasks under a header set up for downloads, reading them synchronously from
 * TaskManager rather than through the inherited background task. setupContent inflates the list
 * container, configures the header and calls showData directly; an empty or null task list shows
 * the empty view instead.
 */
package com.mellario.appmanager.activity.listing;

import android.view.View;
import android.view.ViewGroup;

import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.HomeAppAdapter;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.widget.AppListView;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

import java.util.List;

public final class DownloadPage extends HeaderPage {

    public DownloadPage(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected final void setupContent(ViewGroup layout) {
        inflater.inflate(R.layout.apps_list_view, layout);
        setTitle("下载列表").hideDownloadButton().hideAppName();
        // The argument is ignored; showData reads the task list itself, so calling it again also
        // rebuilds the list.
        showData(null);
    }

    @Override
    protected final void showData(Object data) {
        List<DownloadTask> tasks = TaskManager.getInstance().getTasks();
        if (tasks != null && tasks.size() > 0) {
            AppListView appListView = (AppListView) inflater.inflate(
                    R.layout.app_manager_list_view, null);
            adapter = new HomeAppAdapter(activity, tasks);
            // The adapter is registered with PackageReciver here; onDestroy only calls
            // adapter.release.
            PackageReciver.addListener(adapter);
            // The adapter handles item clicks and long clicks as well as supplying the rows.
            appListView.setAdapter(adapter);
            appListView.setOnItemClickListener(adapter);
            appListView.setOnItemLongClickListener(adapter);
            contentLayout.removeAllViews();
            contentLayout.addView(appListView);
        } else {
            showEmpty();
        }
    }

    @Override
    protected final void showEmpty() {
        contentLayout.removeAllViews();
        contentLayout.addView(createEmptyView("暂无下载应用"));
    }

    @Override
    protected final void showError() {
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    private HomeAppAdapter adapter;

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // setTitle turns the header icon into a back image, and tapping it closes the
            // activity; the null check covers clicks after onDestroy has cleared activity.
            case R.id.icon:
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }
}
