/*
 * Shows tasks as a grid of cells with an icon and name. createItemView inflates a cell and makes
 * the whole cell clickable. bindHolder copies the task at the holder's position into the holder
 * and passes the icon view to applyBackground. A tap records an entry value of 72002 on the task's
 * listener and opens the app's detail page.
 */
package com.mellario.appmanager.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.adapter.BaseListAdapter;
import com.mellario.adapter.holder.ItemHolder;
import com.mellario.appmanager.R;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.appmanager.util.AppActions;
import com.mellario.task.DownloadTask;

import java.util.List;

public final class MandatoryAppAdapter extends BaseListAdapter<DownloadTask> {
    public MandatoryAppAdapter(Activity activity, List<DownloadTask> items) {
		super(activity, items);
	}

	public final View createItemView(int position, ItemHolder holder) {
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        View convertView = inflater.inflate(R.layout.mandatory_item_grid_layout, null);
        appHolder.iconView = (ImageView) convertView.findViewById(R.id.mandatory_app_icon);
        appHolder.titleView = (TextView) convertView.findViewById(R.id.mandatory_app_name);
        // onClick reads the holder from this view's tag, which this method does not set.
        convertView.setOnClickListener(this);
        return convertView;
    }

    protected final void bindHolder(ItemHolder holder) {
        if (holder == null) {
            return;
        }
        AppItemViewHolder appHolder = (AppItemViewHolder) holder;
        DownloadTask app = items.get(holder.position);
        // holder.item is what onClick later reads.
        holder.item = app;
        // 设置图标
        appHolder.iconView.setBackgroundResource(R.drawable.ic_launcher);

        // 设置标题
        if (!TextUtils.isEmpty(app.appName)) {
            appHolder.titleView.setText(app.appName);
        }
       
        applyBackground(appHolder.iconView, app, holder.position);
    }

    protected final View getImageView(ItemHolder holder) {
        return ((AppItemViewHolder) holder).iconView;
    }

    protected final ItemHolder createHolder() {
        return new AppItemViewHolder();
    }

    public final void onClick(View v) {
        ItemHolder holder = (ItemHolder) v.getTag();
        if (holder != null) {
            // 跳转到详细页面
        	DownloadTask app = (DownloadTask) holder.item;
            if (app != null) {
                ((com.mellario.appmanager.model.DownloadTask) app.getListener()).setIncomingRoad(72002);
                AppActions.openDetail((Activity) context, app);
            }
        }
    }
}
