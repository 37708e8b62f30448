package com.mellario.appmanager.model;

import com.mellario.appmanager.activity.listing.BasePage;

/**
 * Holds the same fields that buildJson sends as appId, appPkg, appName, appVer and appSource.
 */
public final class AppRecord {
	public int appId;
	public String appPkg;
	public String appName;
	public int appVer;
	public int appSource;
	public BasePage activity;
}
