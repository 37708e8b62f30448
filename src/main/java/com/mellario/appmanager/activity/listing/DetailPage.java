/*
 * Shows one app's detail and drives its download from a single DownloadTask. createTabContent
 * builds the header from the task's name and cached icon and starts the inherited background task.
 * That task calls loadData off the main thread, and the inherited dispatcher then calls showData,
 * showEmpty or showError. showData builds the detail layout, sets the buttons from the task status
 * and only then registers with DownloadManager, whose messages feed onMessage and updateState.
 * Clicks turn the current status into the next download action in onActionClick.
 */
package com.mellario.appmanager.activity.listing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mellario.appdb.AppInfoDao;
import com.mellario.appdb.DownloadManager;
import com.mellario.appdb.MessageCallback;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.DetailPicAdapter;
import com.mellario.appmanager.adapter.RecommendAdapter;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.model.FileInfo;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.util.AppActions;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.cache.ImageCache;
import com.mellario.net.NetworkException;
import com.mellario.session.AppLogger;
import com.mellario.task.DownloadTask;
import com.mellario.thread.AnalyticsTracker;

import java.io.File;

/**
 * The page is possessed of recommend functions and detail information show!
 */
public final class DetailPage extends AsyncPage implements MessageCallback {

    public DetailPage(BaseActivity activity, DownloadTask task) {
        super(activity);
        this.downloadTask = task;
        // The cache is read both on the background thread in loadData and on the UI thread in
        // createTabContent.
        this.iconCache = ImageCache.getInstance(activity);
    }

    @Override
    public final Object loadData() throws NetworkException {
        // Runs on the background thread through the page task; with no download task it returns
        // null, which the dispatcher shows as the empty view.
        Object result = null;
        if (downloadTask != null) {
            result = AppRepository.getDetail(downloadTask.id, downloadTask.versionCode,
                    downloadTask.appSource);
            // The return value is discarded; only the lookup by file name is made here.
            iconCache.get(downloadTask.getFileName());
        }
        return result;
    }

    @Override
    protected final void showData(Object object) {
        // The cast assumes loadData returned a FileInfo; the dispatcher sends a null result to
        // showEmpty instead of calling this method.
        FileInfo detail = (FileInfo) object;
        // Removes the loading view added by showLoadingView before the detail layout takes its
        // place.
        contentLayout.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(
                R.layout.activity_detail_layout, null);
        // These views are assigned only here, so updateState, which writes to them, can run only
        // after showData.
        progressBar = (ProgressBar) viewGroup.findViewById(R.id.progressBar);
        leftButton = (ImageView) viewGroup.findViewById(R.id.bottom_left);
        rightButton = (ImageView) viewGroup.findViewById(R.id.bottom_right);
        downloadButton = (ImageView) viewGroup.findViewById(R.id.download_view);
        stateLayout = (ViewGroup) viewGroup.findViewById(R.id.state_layout);

        downloadButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        ViewPager gallery = (ViewPager) viewGroup
                .findViewById(R.id.detail_images);

        /** set adapter data */
        gallery.setAdapter(new DetailPicAdapter<>(activity,
                detail.screenshots));
        // The layout is attached before the rating and text lookups below, because they search
        // contentLayout, not viewGroup; the rating halves stars, so a value of 7 shows as 3.5.
        contentLayout.addView(viewGroup);

        /** update button state */
        updateState(downloadTask);

        ((RatingBar) contentLayout.findViewById(R.id.star))
                .setRating(detail.stars / 2.0f);
        setTextById(R.id.size,
                activity.getString(R.string.size, detail.formatSize()));
        setTextById(R.id.version, detail.versionName);
        setTextById(R.id.author, detail.author);
        setTextById(R.id.date, detail.dateText);
        setTextById(R.id.desc, detail.description);
        // Registering last means status messages that reach onMessage find the buttons and
        // progress bar already assigned.
        DownloadManager.addListener(this);
    }

    /**
     * Looks the view up in contentLayout, so it works only once the detail layout is attached.
     */
    private void setTextById(int id, String value) {
        ((TextView) contentLayout.findViewById(id)).setText(value);
    }

    @Override
    @SuppressWarnings({ "deprecation", "unchecked" })
    public final View createTabContent(String tag) {
        // Needs downloadTask to be non-null, because its file name and app name are read below
        // without a check.
        rootView = (ViewGroup) inflater.inflate(R.layout.detail_view, null);

        contentLayout = (ViewGroup) rootView.findViewById(R.id.detail_content);
        nameView = (TextView) rootView.findViewById(R.id.detail_name);
        iconView = (ImageView) rootView.findViewById(R.id.activity_detail_icon);

        // The icon is set only on a cache hit; otherwise the layout's own image stays.
        Bitmap bitmap = (Bitmap) iconCache.get(downloadTask.getFileName());
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        }
        if (downloadTask.appName != null) {
            nameView.setText(AppActions.stripBraces(downloadTask.appName));
        }
        // Starting the load here means the tab host's request for this tab's content triggers the
        // network call.
        showLoadingView();
        return rootView;
    }

    /**
     * The running and done checks keep a second call, such as a tap on the error view, from
     * submitting the same task while it runs or after it has finished; in those cases the current
     * view stays.
     */
    private void showLoadingView() {
        if (!task.isRunning() && !task.isDone()) {
            contentLayout.removeAllViews();
            contentLayout.addView(createLoadingView());
            // 提交异步任务
            AnalyticsTracker.execute(task);
        }
    }

    @Override
    protected final void showError() {
        // Replaces whatever is shown, loading view or detail layout, with the error view, whose
        // click listener is this page.
        contentLayout.removeAllViews();
        contentLayout.addView(createErrorView());
    }

    @Override
    protected final void showEmpty() {
        contentLayout.removeAllViews();
        contentLayout.addView(createEmptyView("暂无推荐应用"));
    }

    @Override
    public final void onDestroy() {
        // The base class cancels the page task first, so a load still in flight no longer reaches
        // this page; the download listener is removed after that.
        super.onDestroy();
        DownloadManager.removeListener(this);
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Maps the download status code to the bottom controls: the single download button for codes
     * 0, 1, 4, 5 and 6, and the pause or resume plus delete pair in stateLayout for codes -1, 2
     * and 3. Any other code, such as 8, leaves the views unchanged.
     */
    private void updateState(DownloadTask task) {
        int status = task.getStatus();
        switch (status) {
            case 0: // waiting
                progressBar.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);

                downloadButton.setImageResource(R.drawable.detail_wait);
                stateLayout.setVisibility(View.GONE);

                // With totalBytes 2000 and downloadedBytes 500 the bar gets max 2000 and progress
                // 500, a quarter full; a zero total keeps the bar's previous values.
                if (task.totalBytes != 0) {
                    progressBar.setMax(task.totalBytes);
                    progressBar.setProgress(task.downloadedBytes);
                }
                break;
            case 1: // ready to download
                progressBar.setVisibility(View.GONE);
                stateLayout.setVisibility(View.GONE);

                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setImageResource(R.drawable.detail_download);
                break;
            case -1: // downloading
                downloadButton.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);

                leftButton.setImageResource(R.drawable.detail_pause);
                rightButton.setImageResource(R.drawable.detail_delete);
                // ProgressBar clamps progress to its current maximum, so the progress is set again
                // after setMax when both byte counts are known.
                progressBar.setProgress(task.downloadedBytes);
                if (task.totalBytes != 0 && task.downloadedBytes != 0) {
                    progressBar.setMax(task.totalBytes);
                    progressBar.setProgress(task.downloadedBytes);
                }
                break;
            case 2: // paused
                downloadButton.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);

                leftButton.setImageResource(R.drawable.detail_resume);
                rightButton.setImageResource(R.drawable.detail_delete);
                // Progress is updated only when both byte counts are nonzero, so a paused task
                // with nothing downloaded keeps the bar as it was.
                if (task.totalBytes != 0 && task.downloadedBytes != 0) {
                    progressBar.setMax(task.totalBytes);
                    progressBar.setProgress(task.downloadedBytes);
                }
                break;
            case 3: // failed
                progressBar.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);

                leftButton.setImageResource(R.drawable.detail_resume);
                rightButton.setImageResource(R.drawable.detail_delete);

                // The maximum is not set here, so this progress is measured against whatever
                // maximum the bar already has.
                progressBar.setProgress(task.downloadedBytes);
                break;
            case 4: // downloaded
                progressBar.setVisibility(View.GONE);
                stateLayout.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setImageResource(R.drawable.detail_inistall);
                break;
            case 6: // installed
                progressBar.setVisibility(View.GONE);
                stateLayout.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setImageResource(R.drawable.detail_open);
                break;
            case 5: // update available
                progressBar.setVisibility(View.GONE);
                stateLayout.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setImageResource(R.drawable.detail_update);
                break;
        }
    }

    /**
     * Turns the current status into the next action. Status -1 becomes 2, and 2 or 3 become -1,
     * before the task is handed to DownloadManager.startTask; 1, 5 and 8 are started as they are;
     * 6 opens the installed app and 4 installs the downloaded file. Other codes, including 0, do
     * nothing.
     */
    private void onActionClick(DownloadTask task) {
        // Download and install calls get the application context rather than the activity.
        Context context = AppManagerApplication.instance;
        switch (task.getStatus()) {
            case -1:
                task.setStatus(2);
                DownloadManager.startTask(context, task);
                break;
            case 2:
                task.setStatus(-1);
                DownloadManager.startTask(context, task);
                break;
            case 6:
                AppLogger.openApp(activity, task.packageName);
                break;
            case 3:
                task.setStatus(-1);
                DownloadManager.startTask(context, task);
                break;
            case 8:
                DownloadManager.startTask(context, task);
                break;
            case 1:
            case 5:
                DownloadManager.startTask(context, task);
                break;
            case 4:
                // Status 4 leads to an install only if the file at apkPath still exists. Otherwise
                // the task is reset to status 1 with zero bytes, its stored record is removed and
                // the controls are redrawn before the user is told to download again.
                File file = new File(task.apkPath);
                if (!file.exists()) {
                    task.setStatus(1);
                    task.downloadedBytes = 0;
                    AppInfoDao.getInstance(context)
                            .removeUninstalledApp(task.packageName);
                    updateState(task);
                    ToastHelper.show("文件被删除,需要重新下载!");
                    return;
                }
                AppActions.install(context, task);
                break;
        }
    }

    /**
     * Parent of the loading, error, empty and detail views; each show method clears it before
     * adding its own view.
     */
    private ViewGroup contentLayout;
    private TextView nameView;
    private ImageView iconView;
    private ViewGroup rootView;
    private RecommendAdapter adapter;

    /**
     * Set in showData from the detail layout and null before it.
     */
    private ProgressBar progressBar;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView downloadButton;

    private ViewGroup stateLayout;

    private DownloadTask downloadTask;
    private ImageCache iconCache;

    @Override
    public final void onMessage(Message msg) {
        DownloadTask task = (DownloadTask) msg.obj;
        // Messages for other downloads are filtered out by id; the message's own task object, not
        // downloadTask, is then drawn, so its status is the one shown.
        if (downloadTask != null && task != null && task.id == downloadTask.id) {
            // Code 1000 with an "info:err" string in its data shows that string as a toast before
            // the redraw.
            if (msg.what == 1000) {
                String err = msg.getData().getString("info:err");
                if (err != null) {
                    ToastHelper.show(err);
                }
            }
            updateState(task);
        }
    }

    @Override
    public final void onClick(View pv) {
        // R.layout.error is the id that createErrorView gives the error view, so a tap on it
        // retries the load.
        switch (pv.getId()) {
            case R.layout.error:
                showLoadingView();
                break;
            case R.id.download_view:
                onActionClick(downloadTask);
                break;
            // The left button pauses or resumes through onActionClick, like the main download
            // button; the right one hands the task to the activity's dialog.
            case R.id.bottom_left:
                onActionClick(downloadTask);
                break;
            case R.id.bottom_right:
                activity.showDialogWith(downloadTask);
                break;
        }
    }
}
