package com.mellario.appmanager.activity.listing;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.appmanager.widget.AppListView;

/**
 * One collapsible panel of the APK manager: a header bar with its arrow icon and count, a list
 * inside a parent that is shown or hidden, an empty view and, for the installed panel, a size
 * label that AppManagerTab sets.
 */
public final class ListPanel {

	public RelativeLayout	bar;
	public AppListView	list;
	public ImageView	icon;
	public TextView	countView;
	public LinearLayout	emptyView;
	public TextView	sizeView;
	/**
	 * Expanded state is read from this parent's visibility alone, never from the list's own.
	 */
	private FrameLayout	listParent;

	public ListPanel(RelativeLayout bar, AppListView list, ImageView icon, TextView count,
			LinearLayout emptyView, FrameLayout listParent) {
		this.bar = bar;
		this.list = list;
		this.icon = icon;
		this.countView = count;
		this.emptyView = emptyView;
		this.listParent = listParent;
	}

	/**
	 * Only VISIBLE counts as expanded; INVISIBLE and GONE both read as collapsed.
	 */
	public boolean isExpanded() {
		return listParent.getVisibility() == View.VISIBLE;
	}

	/**
	 * Takes a View visibility constant and applies it to the parent, so the list's own visibility
	 * is left as it is.
	 */
	public void setListVisibility(int visibility) {
		listParent.setVisibility(visibility);
	}
}
