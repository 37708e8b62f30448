package com.mellario.appmanager.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder for the detail layout; adds download count, type, intro, date and badge views on top
 * of the shared app row fields.
 */
public final class AppItemDetailViewHolder extends AppItemViewHolder {

    public TextView  typeView;
    public TextView  introView;
    public TextView  downloadCountView;

    public TextView  dateView;

    public ImageView badgeIcon;

}
