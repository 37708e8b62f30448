/*
 * Shows the home list of download tasks, each row with icon, title, size, a circular status button
 * and a progress bar, on top of BaseAppAdapter's event handling. The adapter also listens to
 * TaskManager and redraws the whole list on any state change while the list is non-empty.
 * createItemView builds the row views, initHolder resets them and tags the status view with its
 * holder, and bindHolder fills them from items at the holder's position. Apps reported installed
 * are removed from the list, and release unregisters from TaskManager before the base release.
 */
package com.mellario.appmanager.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.adapter.holder.ItemHolder;
import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.DownloadActivity;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.util.AppActions;
import com.mellario.task.DownloadTask;
import com.mellario.task.StateListener;
import com.mellario.task.TaskManager;
import com.mellario.widget.CycleProgress;

import java.util.List;

public class HomeAppAdapter extends BaseAppAdapter implements StateListener {

    public HomeAppAdapter(Activity activity, List<DownloadTask> items) {
        super(activity, items);
        // Registered for the adapter's lifetime; release must run to unregister it, or
        // TaskManager keeps a reference to this adapter.
        TaskManager.getInstance().addListener(this);
    }

    public View createItemView(int position, ItemHolder holder) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        View convertView = inflater.inflate(R.layout.home_item_info, null);
        appHolder.iconView = (ImageView) convertView.findViewById(R.id.img_icon);
        appHolder.titleView = (TextView) convertView.findViewById(R.id.item_label);
        appHolder.subtitleView = (TextView) convertView.findViewById(R.id.item_size);
        appHolder.detailView = (TextView) convertView.findViewById(R.id.textview1);
        // The layout's status_text view must be a CycleProgress, or this cast fails.
        appHolder.statusView = (CycleProgress) convertView.findViewById(R.id.status_text);
        appHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.status_progress);
        
        // statusView gets its holder tag only in initHolder, so onClick ignores taps until that
        // has run.
        appHolder.statusView.setOnClickListener(this);
        return convertView;
    }

    @Override
    protected final TextView getStatusView(AppItemViewHolder holder) {
        return holder.statusView;
    }

    public void onStateChanged(int state) {
        // The state value is ignored. Any change redraws every row unless the list is empty.
        if (items.size() > 0) {
            notifyDataSetChanged();
        }
    }

    @Override
    protected final void initHolder(ItemHolder holder) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        appHolder.iconView.setVisibility(View.VISIBLE);
        appHolder.titleView.setVisibility(View.VISIBLE);
        appHolder.subtitleView.setVisibility(View.VISIBLE);
        appHolder.statusView.setVisibility(View.VISIBLE);
        // Clears the status background; updateStatus sets a drawable again in bindHolder.
        appHolder.statusView.setBackgroundDrawable(null);
        appHolder.statusView.setOnClickListener(this);
        appHolder.progressBar.setVisibility(View.VISIBLE);
        appHolder.statusView.setTag(holder);
    }

    @Override
    protected void onAppInstalled(DownloadTask app) {
        // Removal uses the list's equality on DownloadTask. The base calls this only when the
        // app's row is visible.
        items.remove(app);
        notifyDataSetChanged();
    }
    protected void setTitle(String title, AppItemViewHolder holder) {
        holder.titleView.setText(AppActions.stripBraces(title));
    }
    
    protected boolean accept(Object item) {
        // Rejects tasks in status 6, the status updateStatus draws with the installed icon.
        return ((DownloadTask) item).getStatus() != 6;
    }

    @Override
    protected final ProgressBar getProgressBar(AppItemViewHolder holder) {
        return holder.progressBar;
    }

    protected void bindHolder(ItemHolder holder) {
        if (holder == null) {
            return;
        }
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        // The task is taken from items by position and stored in holder.item, where findHolder and
        // the click handlers read it.
        DownloadTask app = items.get(holder.position);
        holder.item = app;
        // 设置图标
        appHolder.iconView.setBackgroundResource(R.drawable.ic_launcher);
        // 设置标题
        setTitle(app.appName, appHolder);

        appHolder.subtitleView.setText(app.getSizeText());
        // 设置下载状态
        applyBackground(appHolder.iconView, app, holder.position);
        updateStatus(appHolder.statusView, appHolder.progressBar, app);
    }

    @Override
    protected final View getImageView(ItemHolder holder) {
        return ((AppItemViewHolder) holder).iconView;
    }

    @Override
    protected final ItemHolder createHolder() {
        return new AppItemViewHolder();
    }

    @Override
    public final void release() {
        TaskManager.getInstance().removeListener(this);
        super.release();
    }
    /**
     * Replaces the base onClick: only status_text taps are handled, and other views do nothing
     * instead of opening the detail page.
     */
    public void onClick(View v) {
        AppItemViewHolder holder = (AppItemViewHolder) v.getTag();
        if (holder != null) {
            switch (v.getId()) {
                case R.id.status_text:
                    handleStatusClick(holder);
                    break;
            }
        }
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag must be its holder with an item set, as bindHolder leaves it.
        AppItemViewHolder holder = (AppItemViewHolder) view.getTag();
        DownloadTask app = (DownloadTask) holder.item;
        AppActions.openDetail((Activity) context, app);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ((DownloadActivity) context).showDeleteDialog((DownloadTask) ((AppItemViewHolder) view.getTag()).item, this);
        return true;
    }
}
