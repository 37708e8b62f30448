/*
 * Lists installed or not-installed apps on the manage tab, with the mode fixed by the constructor
 * flag. Each row shows name, version, size, an optional label, an open or install button and a
 * hidden check icon. notifyDataSetChanged also drives MainActivity's AppManagerTab. It sets the
 * loading indicator from the scanner state, the row count, and the total size in installed mode,
 * and it tells emptyListener when the list is empty. Taps on the button or a row launch the app or
 * install it; button taps first set an entry value of 72003 on the task's listener and are then
 * forwarded to clickListener when one is set.
 */
package com.mellario.appmanager.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.adapter.holder.ItemHolder;
import com.mellario.adapter.BaseListAdapter;
import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.activity.listing.AppManagerTab;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.util.AppActions;
import com.mellario.session.AppLogger;
import com.mellario.task.DownloadTask;
import com.mellario.task.StateListener;

import java.text.DecimalFormat;

/**
 * App 列表适配器.
 * 
 * <p>
 * 在 {@link #notifyDataSetChanged()} 中处理扫描器状态, 控制加载提示和统计信息的显示.
 * <p>
 * 
 * @see BaseListAdapter
 * 
 * 
 */
public final class ManageAppAdapter extends BaseListAdapter<DownloadTask> {
    /**
     * bindHolder, notifyDataSetChanged and both click handlers read this to choose between the
     * installed and not-installed behaviour.
     */
    public boolean installed = true;
    /**
     * Prints up to two decimals with no trailing zeros: 12.5 prints "12.5" and 3.456 prints
     * "3.46".
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("######.##");
    private StateListener emptyListener;
    private View.OnClickListener clickListener;
    private DownloadTask selectedApp;

    /**
     * @param installed
     *            true 为已安装应用列表, false 为未安装应用列表.
     */
    public ManageAppAdapter(BaseActivity activity, boolean installed) {
        // No list is passed to the base here.
        super(activity, null);
        this.installed = installed;
    }

    public final View createItemView(int position, ItemHolder holder) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        View view = inflater.inflate(R.layout.double_item_info, null);
        appHolder.subtitleView = (TextView) view.findViewById(R.id.item_version);
        appHolder.sizeView = (TextView) view.findViewById(R.id.item_size);
        appHolder.sizeView.setVisibility(View.VISIBLE);
        appHolder.sizeView.setEnabled(false);
        appHolder.titleView = (TextView) view.findViewById(R.id.item_label);
        appHolder.iconView = (ImageView) view.findViewById(R.id.img_icon);
        appHolder.iconView.setImageDrawable(null);
        appHolder.detailView = (TextView) view.findViewById(R.id.textview1);
        // detailView has no branch of its own in onClick. A tap on it only records selectedApp and
        // is forwarded to clickListener.
        appHolder.detailView.setOnClickListener(this);
        appHolder.statusView = (TextView) view.findViewById(R.id.status_text);
        appHolder.checkIcon = (ImageView) view.findViewById(R.id.check_btn);
        appHolder.checkIcon.setVisibility(View.GONE);
        appHolder.checkIcon.setOnClickListener(this);
        // Tagging with the holder lets onClick find the row's task from the tapped view.
        appHolder.checkIcon.setTag(appHolder);

        appHolder.statusView.setOnClickListener(this);
        appHolder.statusView.setTag(appHolder);
        return view;
    }

    public final void setEmptyListener(StateListener l) {
        this.emptyListener = l;
    }

    protected final void bindHolder(ItemHolder holder) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        // Reads holder.item, which must already be set, and the label at this position from the
        // base's labels. An empty label hides the detail view.
        DownloadTask app = (DownloadTask) appHolder.item;
        final String label = labels.get(holder.position);
        if (!TextUtils.isEmpty(label)) {
            appHolder.detailView.setText(label);
            appHolder.detailView.setVisibility(View.VISIBLE);
        } else {
            appHolder.detailView.setVisibility(View.GONE);
        }
        appHolder.detailView.setTag(holder);
        appHolder.titleView.setText(app.appName);
        TextView view = appHolder.statusView;
        if (!installed) {
            view.setTextColor(0xFF6A6A6A);
            // Not-installed rows read "install" and installed rows read "open", matching what a
            // status_text tap does.
            view.setText(R.string.install);
        } else {
            view.setTextColor(0xFF6A6A6A);
            view.setText(R.string.open);
        }

        appHolder.subtitleView.setText(context.getString(R.string.version) + app.versionName);
        appHolder.sizeView.setText(app.getSizeText());
        applyBackground(appHolder.iconView, (DownloadTask) appHolder.item, holder.position);
    }

    protected final View getImageView(ItemHolder holder) {
        return ((AppItemViewHolder) holder).iconView;
    }

    protected final ItemHolder createHolder() {
    	return new AppItemViewHolder();
    }

    @Override
    public final void notifyDataSetChanged() {
        // The base refresh runs first. The tab update that follows requires context to be a
        // MainActivity.
        super.notifyDataSetChanged();
        if (context == null) {
            return;
        }
        AppManagerTab tab = ((MainActivity) context).getAppManagerTab();
        if (tab != null) {
            // The loading layout is hidden once a scanner exists in a state other than 1, and
            // shown while no scanner exists or its state is 1.
            if (AppManagerTab.scanner != null && AppManagerTab.scanner.getState() != 1) {
                tab.loadProgressLayout.setVisibility(View.GONE);
            } else if (tab.loadProgressLayout.getVisibility() != View.VISIBLE) {
                tab.loadProgressLayout.setVisibility(View.VISIBLE);
            }
            if (installed) {
                // Byte sizes are summed in a long to avoid int overflow over many apps.
                long size = 0;
                for (DownloadTask item : items) {
                    size += item.totalBytes;
                }
                tab.installedPanel.emptyView.setVisibility(View.GONE);
                // Shown again here, as the empty state of an earlier scan hid it.
                tab.installedPanel.list.setVisibility(View.VISIBLE);
                tab.clearAllLayout.setVisibility(View.VISIBLE);
                tab.installedPanel.countView.setVisibility(View.VISIBLE);
                tab.installedPanel.countView.setText(Integer.toString(getCount()));
                // Totals under 1 MB show as whole KB, so 524288 bytes gives "512KB". Larger totals
                // use sizeFormat, so 3670016 bytes gives "3.5MB".
                float mb = size / (1024 * 1024f);
                String text = context.getResources().getString(R.string.clear_all_size,
                        mb < 1 ? String.format("%dKB", size >> 10) : new StringBuffer().append(
                                sizeFormat.format(mb)).append("MB").toString());
                tab.installedPanel.sizeView.setText(text);

            } else {
                tab.notInstalledPanel.emptyView.setVisibility(View.GONE);
                tab.notInstalledPanel.list.setVisibility(View.VISIBLE);
                tab.notInstalledPanel.countView.setVisibility(View.VISIBLE);
                tab.notInstalledPanel.countView.setText(Integer.toString(getCount()));
            }
            // Fires on every refresh while empty, after the panels were made visible. It passes 0
            // in installed mode and 1 otherwise.
            if (getCount() == 0 && emptyListener != null) {
                emptyListener.onStateChanged(installed ? 0 : 1);
            }
        }
    }

    /**
     * check_btn flips silent and swaps the check drawable. status_text launches or installs by
     * mode. Every tap with a task records selectedApp and is then passed on to clickListener when
     * one is set.
     */
    public final void onClick(View v) {
    	AppItemViewHolder holder = (AppItemViewHolder) v.getTag();
        if (holder != null) {
            DownloadTask app = (DownloadTask) holder.item;
            if (app != null) {
                selectedApp = app;
                int id = v.getId();
                if (id == R.id.check_btn) {
                    if (app.silent) {
                        app.silent = false;
                        holder.checkIcon.setImageResource(R.drawable.local_un_check);
                    } else {
                        app.silent = true;
                        holder.checkIcon.setImageResource(R.drawable.local_check);
                    }
                } else if (id == R.id.status_text) {
                    if (installed) {
                        AppLogger.launchApp(context, app.packageName);
                    } else {
                        // A listener is created when none exists, so the entry point can
                        // be recorded before installing.
                        if (app.getListener() == null) {
                            app.setListener(new com.mellario.appmanager.model.DownloadTask());
                        }
                        ((com.mellario.appmanager.model.DownloadTask) app.getListener()).setIncomingRoad(72003);
                        AppActions.install(context, app);
                    }
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        }
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppItemViewHolder holder = (AppItemViewHolder) view.getTag();
        // In not-installed mode a row tap installs like the status button. In installed mode it
        // launches the package.
        if (!installed) {
            if (holder != null) {
                DownloadTask app = (DownloadTask) holder.item;
                // A row is only installed when apkPath is set.
                if (app != null && app.apkPath != null) {
                    if (app.getListener() == null) {
                        app.setListener(new com.mellario.appmanager.model.DownloadTask());
                    }
                    ((com.mellario.appmanager.model.DownloadTask) app.getListener()).setIncomingRoad(72003);
                    AppActions.install(context, app);
                }
            }
        } else {
            if (holder != null) {
                DownloadTask app = (DownloadTask) holder.item;
                if (app != null) {
                    AppLogger.launchApp(context, app.packageName);
                }
            }
        }
    }

    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity) context).showDialogFor(0, (DownloadTask) ((AppItemViewHolder) view.getTag()).item, this);
        return true;
    }
}
