/*
 * Shows a paged list of recommended apps for one category, each row with a small icon, a large
 * badge picture, text details and a download status control. createItemView builds a row once and
 * bindHolder fills it for an item. Badge bitmaps are read from imageCache under the task's file
 * name; when one is missing, bindHolder asks imageLoader to fetch it. Finished loads come back
 * through onMessage with the item position in arg1, and refreshVisibleImages repaints or
 * re-requests images for every visible row. listView, items, imageCache and scrollState are shared
 * with the base class, and release detaches the loader.
 */
package com.mellario.appmanager.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.viewholder.AppItemDetailViewHolder;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.util.AppActions;
import com.mellario.net.ImageLoader;
import com.mellario.net.NetworkException;
import com.mellario.session.AppLogger;
import com.mellario.session.DisplayInfo;
import com.mellario.task.BaseTask;
import com.mellario.task.DownloadTask;
import com.mellario.adapter.holder.ItemHolder;

import java.util.List;

public final class RecommendAdapter extends BaseAppAdapter {

    /**
     * Built by the constructor with this adapter as its callback; release clears the callback and
     * sets the field to null.
     */
    protected ImageLoader imageLoader;

    /**
     * Sent to AppRepository.getAppList on every page load.
     */
    private int categoryId;
    private int sortOrder;

    public RecommendAdapter(Activity context, List<DownloadTask> items, int categoryId, int sortOrder) {
        super(context, items);
        this.categoryId = categoryId;
        this.sortOrder = sortOrder;

        // The loader gets the application context rather than the Activity.
        this.imageLoader = new ImageLoader(context.getApplicationContext());
        imageLoader.setMessageWhat();
        // Registers this adapter to receive the loader's results.
        imageLoader.setCallback(this);
    }

    /**
     * Asks the loader for the badge image of the item at pos. Before the adapter is attached to a
     * list view it does nothing.
     */
    private void loadIcon(int pos, DownloadTask item) {
        if (listView == null) {
            return;
        }
        // Positions are checked against item count plus headers. For example, 10 items and 1
        // header give 11, so pos 0 to 10 are requested.
        int last = items.size() + getHeaderCount();
        if (pos < last) {
            // The loader is given the item's listener, cast to the model task type, as its image
            // source.
            com.mellario.appmanager.model.DownloadTask t = (com.mellario.appmanager.model.DownloadTask) item.getListener();
            imageLoader.loadImage(pos, t);
        }
    }

    @Override
    public View createItemView(int position, ItemHolder holder) {
        AppItemDetailViewHolder h = (AppItemDetailViewHolder) holder;

        // Each call inflates a new row and stores its child views in the holder for bindHolder.
        View convertView = inflater.inflate(R.layout.recommend_item_layout, null);

        h.iconView = (ImageView) convertView.findViewById(R.id.recommend_app_icon);
        h.titleView = (TextView) convertView.findViewById(R.id.recommend_app_title);
        h.downloadCountView = (TextView) convertView.findViewById(R.id.recommend_app_download_times);
        h.typeView = (TextView) convertView.findViewById(R.id.recommend_app_type);
        h.dateView = (TextView) convertView.findViewById(R.id.recommend_app_date);
        h.sizeView = (TextView) convertView.findViewById(R.id.recommend_app_size);
        h.statusView = (TextView) convertView.findViewById(R.id.recommend_status_text);
        h.badgeIcon = (ImageView) convertView.findViewById(R.id.recommend_app_pic);
        h.introView = (TextView) convertView.findViewById(R.id.recommend_app_intro);
        h.progressBar = (ProgressBar) convertView.findViewById(R.id.recommend_status_progress);

        // Only the first two rows get a marker image on recommend_app_font; all other rows keep
        // the layout's default.
        if (position == 0) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.recommend_app_font);
            imageView.setImageResource(R.drawable.item_jin);
        }
        if (position == 1) {
            ImageView imageView = (ImageView) convertView.findViewById(R.id.recommend_app_font);
            imageView.setImageResource(R.drawable.item_re);
        }

        ViewGroup.LayoutParams layoutParams = h.badgeIcon.getLayoutParams();
        // Screens with density up to 1.5 get a 224 by 120 dp badge, and denser ones get 258 by 138
        // dp. Both sizes are converted to pixels before being set.
        if (DisplayInfo.metrics.density <= 1.5) {
            layoutParams.width = DisplayInfo.dip.dpToPx(224.0F);
            layoutParams.height = DisplayInfo.dip.dpToPx(120.0F);
        } else {
            layoutParams.width = DisplayInfo.dip.dpToPx(258.0F);
            layoutParams.height = DisplayInfo.dip.dpToPx(138.0F);
        }
        h.badgeIcon.setLayoutParams(layoutParams);

        // The row and its status text share one listener; onClick tells them apart by view id.
        convertView.setOnClickListener(this);
        h.statusView.setOnClickListener(this);
        return convertView;
    }

    @Override
    protected TextView getStatusView(AppItemViewHolder holder) {
        return holder.statusView;
    }

    @Override
    public void onMessage(Message msg) {
        // The base class handles the message first; this override only adds the badge repaint for
        // what 1.
        super.onMessage(msg);
        switch (msg.what) {
            case 1:
                // arg1 is an item position that excludes headers.
                int position = msg.arg1;
                if (listView == null) {
                    break;
                }
                int first = listView.getFirstVisiblePosition();
                int last = listView.getLastVisiblePosition();
                // A finished download for a row scrolled off screen is dropped; the row picks the
                // cached bitmap up again in bindHolder when it comes back into view. List
                // positions count the header rows too.
                int listPosition = position + getHeaderCount();
                if (listPosition < first || listPosition > last) {
                    break;
                }
                // show icon
                View view = listView.getChildAt(listPosition - first);
                if (view == null) {
                    break;
                }
                // A child with no holder tag is skipped.
                ItemHolder h = (ItemHolder) view.getTag();
                if (h == null) {
                    break;
                }
                DownloadTask item = (DownloadTask) h.item;
                com.mellario.appmanager.model.DownloadTask t = (com.mellario.appmanager.model.DownloadTask) item.getListener();
                String key = t.getFileName();
                // The bitmap is looked up by the task's file name, the same key bindHolder and
                // refreshVisibleImages use, so all three paths show the same cached image.
                Bitmap bitmap = (Bitmap) imageCache.get(key);
                if (bitmap != null) {
                    AppItemDetailViewHolder holder = (AppItemDetailViewHolder) h;
                    View iconView = holder.badgeIcon;
                    if (iconView != null) {
                        iconView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected ProgressBar getProgressBar(AppItemViewHolder holder) {
        return holder.progressBar;
    }

    @Override
    protected Object loadData() throws NetworkException {
        // totalCount is passed so each request continues after the items already loaded.
        return AppRepository.getAppList(categoryId, totalCount);
    }

    @Override
    protected void bindHolder(ItemHolder holder) {
        if (holder == null) {
            return;
        }
        AppItemDetailViewHolder h = (AppItemDetailViewHolder) holder;
        // holder.position indexes straight into items, without the header offset.
        DownloadTask item = items.get(holder.position);
        holder.item = item;

        // The launcher icon is set first so a recycled row never shows the previous item's icon
        // while applyBackground is loading.
        h.iconView.setBackgroundResource(R.drawable.ic_launcher);
        if (!TextUtils.isEmpty(item.appName)) {
            h.titleView.setText(item.appName);
        }

        // This second set runs after the first, so the title shown is the one passed through
        // AppActions.stripBraces.
        if (!TextUtils.isEmpty(item.appName)) {
            h.titleView.setText(AppActions.stripBraces(item.appName));
        }

        // 下载次数
        h.downloadCountView.setText(context.getResources().getString(R.string.count_, item.downloadCount));

        // 类型
        com.mellario.appmanager.model.DownloadTask appTask = (com.mellario.appmanager.model.DownloadTask) item.getListener();
        if (!TextUtils.isEmpty(appTask.typeText)) {
            h.typeView.setText(appTask.typeText);
        }
        // 游戏简介
        if (!TextUtils.isEmpty(appTask.intro)) {
            h.introView.setText(appTask.intro);
        }
        // 日期
        if (!TextUtils.isEmpty(item.dateText)) {
            h.dateView.setText(item.dateText);
        }
        // 游戏大小
        h.sizeView.setText(item.getSizeText());

        // The small icon is filled by the base class's applyBackground, separately from the badge
        // handled below.
        applyBackground(h.iconView, item, holder.position);

        // badge用图片初始更新
        View iconView = h.badgeIcon;
        BaseTask task = (BaseTask) item.getListener();

        String key = task.getFileName();
        Bitmap bitmap = null;
        // With a null key the cache is skipped and the position and item are logged, so the row
        // shows the placeholder.
        if (key != null) {
            bitmap = (Bitmap) imageCache.get(key);
        } else {
            AppLogger.log("图片key为空:" + holder.position + ":" + item.toString());
        }

        // A recycled bitmap is treated as missing, because it can no longer be drawn.
        if (bitmap == null || bitmap.isRecycled()) {
            iconView.setBackgroundResource(R.drawable.no_image);
            // While the list flings no new icon request is started; the placeholder stays until a
            // later bind or refresh.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                loadIcon(holder.position, item);
            }
        } else {
            iconView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }

        // 状态
        h.statusView.setTag(h);
        holder.item = item;
        updateStatus(h.statusView, h.progressBar, item);
    }

    @Override
    protected View getImageView(ItemHolder holder) {
        return ((AppItemViewHolder) holder).iconView;
    }

    @Override
    protected boolean hasMore() {
        return true;
    }

    @Override
    protected ItemHolder createHolder() {
        return new AppItemDetailViewHolder();
    }

    @Override
    public void release() {
        super.release();
        // Clearing the callback stops finished loads from reaching an adapter whose screen is
        // gone; the null check keeps a second release harmless.
        if (imageLoader != null) {
            // Clearing the callback first means a load that finishes later has no adapter to call.
            imageLoader.setCallback(null);
            imageLoader = null;
        }
    }

    @Override
    public void refreshVisibleImages() {
        if (listView == null || getCount() == 0) {
            return;
        }
        int headerCount = getHeaderCount();
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            ItemHolder holder = (ItemHolder) view.getTag();
            if (holder == null) {
                continue;
            }
            DownloadTask item = (DownloadTask) holder.item;
            if (item == null) {
                continue;
            }
            // show icon
            Bitmap bitmap = (Bitmap) imageCache.get(item.getFileName());
            if (bitmap != null) {
                View iconView = ((AppItemViewHolder) holder).iconView;
                if (iconView != null) {
                    iconView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            } else {
                // Converts child index to item position: child i sits at list position first plus
                // i, minus the headers. For example, first 5, 1 header and child 2 give position
                // 6.
                loadIcon(i - headerCount + listView.getFirstVisiblePosition(), item);
            }
        }

        for (int i = 0; i < count; i++) {
            View v = listView.getChildAt(i);
            ItemHolder h = (ItemHolder) v.getTag();
            if (h == null) {
                continue;
            }
            DownloadTask t = (DownloadTask) h.item;
            BaseTask task = t != null ? (BaseTask) t.getListener() : null;
            if (task == null || task == null) {
                continue;
            }
            String key = task.getFileName();
            if (key != null) {
                Bitmap bitmap = (Bitmap) imageCache.get(key);
                if (bitmap != null) {
                    View iconView = ((AppItemDetailViewHolder) h).badgeIcon;
                    if (iconView != null) {
                        iconView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                } else {
                    // Uses the same index conversion as the first pass.
                    loadIcon(i - headerCount + listView.getFirstVisiblePosition(), t);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both the row and the status text carry the holder as their tag, so one lookup serves
        // either view.
        AppItemViewHolder holder = (AppItemViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        DownloadTask item = (DownloadTask) holder.item;
        com.mellario.appmanager.model.DownloadTask appTask = (com.mellario.appmanager.model.DownloadTask) item.getListener();
        // The task is tagged with the value 72001 before either action runs.
        appTask.setIncomingRoad(72001);
        if (view.getId() == R.id.recommend_status_text) {
            // A tap on the status text goes to the base class's status handling; a tap anywhere
            // else on the row opens the app's detail screen.
            handleStatusClick(holder);
        } else {
            AppActions.openDetail((Activity) context, item);
        }
    }
}
