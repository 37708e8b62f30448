/*
 * Lists search results for the keyword given at construction, loading further pages from the
 * repository after the items already received. Each row shows an icon, a title, a size line and a
 * status control. Text between braces in a title is shown in red. Installs and state changes,
 * which the base class would act on, leave the list as it is, and long presses are consumed. A
 * click records an entry value and the current search keyword on the task, then handles the status
 * or opens the detail screen.
 */
package com.mellario.appmanager.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.util.AppActions;
import com.mellario.net.NetworkException;
import com.mellario.task.DownloadTask;
import com.mellario.adapter.holder.ItemHolder;

import java.util.List;

public final class SearchAdapter extends HomeAppAdapter {

    /**
     * Fixed for the adapter's lifetime; every page load uses it.
     */
    private String keyword;

    public SearchAdapter(Activity context, List<DownloadTask> items, String keyword) {
        super(context, items);
        this.keyword = keyword;
    }

    @Override
    public View createItemView(int position, ItemHolder holder) {
        AppItemViewHolder h = (AppItemViewHolder) holder;

        // Each row is newly inflated, and its child views are kept in the holder.
        View convertView = inflater.inflate(R.layout.search_item_info, null);

        h.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
        h.titleView = (TextView) convertView.findViewById(R.id.item_label);
        h.subtitleView = (TextView) convertView.findViewById(R.id.item_size);
        h.detailView = (TextView) convertView.findViewById(R.id.textview1);
        h.statusView = (TextView) convertView.findViewById(R.id.status_text);
        h.progressBar = (ProgressBar) convertView.findViewById(R.id.status_progress);

        // The row and its status text share one listener, and onClick separates them by view id.
        convertView.setOnClickListener(this);
        h.statusView.setOnClickListener(this);
        return convertView;
    }

    /**
     * Installed apps stay in the search results; the base class handling is switched off here.
     */
    @Override
    protected void onAppInstalled(DownloadTask task) {
        // do nothing
    }

    @Override
    public void onStateChanged(int state) {
        // do nothing
    }

    // text between braces is shown in red
    @Override
    protected void setTitle(String title, AppItemViewHolder h) {
        // Example: "Foo {Bar}" becomes "Foo <font color='red'>Bar</font>", which Html.fromHtml
        // renders as styled text. An empty or null title leaves the view as it was.
        if (!TextUtils.isEmpty(title)) {
            title = title.replace("{", "<font color='red'>");
            title = title.replace("}", "</font>");
            h.titleView.setText(Html.fromHtml(title));
        }
    }

    @Override
    protected Object loadData() throws NetworkException {
        // Each load asks the repository for the results after the totalCount already received for
        // the keyword given at construction.
        return AppRepository.search(keyword, totalCount);
    }

    @Override
    protected void bindHolder(ItemHolder holder) {
        if (holder == null) {
            return;
        }
        AppItemViewHolder h = (AppItemViewHolder) holder;
        DownloadTask item = items.get(holder.position);
        holder.item = item;

        h.iconView.setBackgroundResource(R.drawable.ic_launcher);
        setTitle(item.appName, h);
        h.subtitleView.setText(item.getSizeText());
        // The plain text set here replaces the styled title, so it is the setTitle call that
        // follows that decides what is shown.
        h.titleView.setText(item.appName);
        setTitle(item.appName, h);
        applyBackground(h.iconView, item, holder.position);
        updateStatus(h.statusView, h.progressBar, item);
    }

    @Override
    protected boolean hasMore() {
        return true;
    }

    @Override
    public void onClick(View view) {
        AppItemViewHolder holder = (AppItemViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        DownloadTask item = (DownloadTask) holder.item;
        com.mellario.appmanager.model.DownloadTask appTask = (com.mellario.appmanager.model.DownloadTask) item.getListener();
        appTask.setIncomingRoad(72004);
        // The remark is taken from the model class's static searchKeyword, not from this adapter's
        // keyword field.
        appTask.remark = com.mellario.appmanager.model.DownloadTask.searchKeyword;
        if (view.getId() == R.id.status_text) {
            handleStatusClick(holder);
        } else {
            AppActions.openDetail((Activity) context, item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true marks the long press as consumed, so no further long-click handling runs.
        return true;
    }

}
