package com.mellario.appmanager.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder for the detail layout; adds size, version, date and badge views on top of the shared
 * app row fields.
 */
public final class AppItemDetailViewHolder extends AppItemViewHolder {

    public TextView  sizeView;
    public TextView  extraView;
    public TextView  nameView;

    public TextView  versionView;
    public TextView  dateView;

    public ImageView badgeIcon;

}
