/*
 * Base for the pages that a tab host or activity shows: the constructor keeps the activity and
 * takes its layout inflater, and every listener and lifecycle hook here is an empty default for
 * subclasses to override.
 */
package com.mellario.appmanager.activity.listing;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;

import com.mellario.appmanager.activity.BaseActivity;

/**
 * Page is a view in activity or fragment.
 */
public abstract class BasePage implements View.OnClickListener,
        AdapterView.OnItemClickListener, TabHost.TabContentFactory {

    public static void preload() {
    }

    protected BaseActivity activity;
    protected LayoutInflater inflater;

    public BasePage(BaseActivity activity) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
    }

    public static void unload() {
    }

    public void onTabSelected(String tag) {
    }

    public void onDestroy() {
        // Subclasses that use activity after super.onDestroy must check it for null.
        activity = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
