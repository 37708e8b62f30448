/*
 * Public view references for one app list row, on top of ItemHolder. AppItemDetailViewHolder
 * extends it with extra views for the detail layout.
 */
package com.mellario.appmanager.viewholder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.adapter.holder.ItemHolder;

public class AppItemViewHolder extends ItemHolder {

    /**
     * 应用图标
     */
    public ImageView iconView;
    /**
     * 应用名称
     */
    public TextView titleView;
    public TextView subtitleView;
    public TextView detailView;
    public TextView statusView;
    public TextView sizeView;
    public ImageView checkIcon;
    /**
     * 进度条
     */
    public ProgressBar progressBar;

}
