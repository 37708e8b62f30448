package com.mellario.appmanager.model;

import com.mellario.appmanager.activity.listing.BasePage;

/**
 * One frame of the frame list: a tab's list id, label and icon, and the page built for it.
 */
public final class AppRecord {
	public int listId;
	public String label;
	public String appName;
	public int iconResId;
	public int appSource;
	public BasePage page;
}
