/*
 * The main screen: a header page whose content is a TabHost with one tab per record in the shared
 * LogoTab.tabs list. The constructor attaches home, category and tool pages to the first three
 * records or, with fewer records, sends the user back to the logo activity. setupContent builds
 * one indicator and tab per record, using each record's page as its content factory. Lifecycle
 * calls and tab changes are forwarded to every record's page.
 */
package com.mellario.appmanager.activity.listing;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.activity.DownloadActivity;
import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.activity.SearchActivity;
import com.mellario.appmanager.model.AppRecord;
import com.mellario.session.AppLogger;

import java.util.List;

/**
 * The main page, hosting the tab pages.
 */
public final class MainPage extends HeaderPage implements TabHost.OnTabChangeListener {

    /**
     * Holds a reference to the shared list, not a copy, so clearing it in onDestroy empties
     * LogoTab.tabs too.
     */
    private List<AppRecord> tabItems = LogoTab.tabs;

    public MainPage(BaseActivity activity) {
        super(activity);
        // At least three items are needed: with fewer, the logo activity loads the tabs again.
        if (tabItems != null && tabItems.size() > 2) {
            // tab-item 1
            AppRecord item = tabItems.get(0);
            item.iconResId = R.drawable.ic_home;
            item.page = new RecommendAppsTab(activity);

            // tab-item 2
            item = tabItems.get(1);
            item.iconResId = R.drawable.ic_category;
            item.page = new MandatoryAppsTab(activity);

            // tab-item 3
            item = tabItems.get(2);
            item.iconResId = R.drawable.ic_tool;
            item.page = new AppManagerTab(activity);
        } else {
            // back to the logo activity page !
            activity.startActivity(new Intent(activity, LogoActivity.class));
            activity.finish();
        }
    }

    /** The view will be used for tab-item */
    @Override
    protected final void setupContent(ViewGroup layout) {
        // Passing contentLayout as root attaches the frame to it and returns that root, in which
        // the tab host is then found.
        View rootLayout = inflater.inflate(R.layout.activity_frame,
                contentLayout);
        tabHost = (TabHost) rootLayout.findViewById(android.R.id.tabhost);
        // A TabHost found by id must be set up before tabs are added.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        for (int index = 0, count = tabItems.size(); index < count; index++) {
            AppRecord entity = tabItems.get(index);

            View tabItemIcon = inflater.inflate(R.layout.itemtab, null);
            TextView text = (TextView) tabItemIcon
                    .findViewById(R.id.tabitem_text);

            text.setCompoundDrawablesWithIntrinsicBounds(0, entity.iconResId, 0, 0);
            text.setText(entity.label);
            text.setTextColor(AppLogger.getThemeColor(activity
                    .getApplicationContext()));

            // Tab tags are the list indexes as strings, so record 0 gets tag "0"; TabHost asks
            // each record's page for its view through createTabContent.
            tabHost.addTab(tabHost.newTabSpec(Integer.toString(index))
                    .setIndicator(tabItemIcon).setContent(entity.page));
        }
    }

    public final BasePage getCurrentPage() {
        // This works because tabs were added in list order, so the current tab index is also the
        // record index.
        return tabItems.get(tabHost.getCurrentTab()).page;
    }

    /** Returns the page of the third tab-item, or null if there is none */
    public final BasePage getToolPage() {
        // Returns null when there are fewer than three records.
        return tabItems != null && 2 < tabItems.size() ? tabItems.get(2).page
                : null;
    }

    @Override
    public final void onDestroy() {
        if (tabItems != null) {
            // release all resources
            for (AppRecord tab : tabItems) {
                if (tab != null) {
                    tab.page.onDestroy();
                }
            }
            // After this clear, a later MainPage built from the same list sees fewer than three
            // records and redirects to the logo activity.
            tabItems.clear();
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (tabItems != null) {
            for (AppRecord tab : tabItems) {
                if (tab != null) {
                    // Each non-null record's page is resumed, including pages not currently shown.
                    tab.page.onResume();
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (tabItems != null) {
            for (AppRecord tab : tabItems) {
                if (tab != null) {
                    tab.page.onPause();
                }
            }
        }
    }

    private TabHost tabHost;

    /** When the header-tab view be clicked, we will handle actions here */
    @Override
    public final void onClick(View v) {
        // The search and download-manage buttons each open their own activity; the icon button is
        // ignored here.
        switch (v.getId()) {
            case R.id.search:
                Intent intent = new Intent(activity, SearchActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.download_manage:
                intent = new Intent(activity, DownloadActivity.class);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Once the tab-item be switched, this method will be called! The title text
     * will to be changed with tab-item that has been switched!
     */
    @Override
    public final void onTabChanged(String tabId) {
        AppRecord entity = tabItems.get(tabHost.getCurrentTab());
        // The header's app name shows the selected tab's label; every page then receives the new
        // tag and decides for itself whether it is the selected one.
        appNameView.setText(entity.label);

        if (tabItems != null) {
            for (AppRecord tab : tabItems) {
                if (tab != null) {
                    tab.page.onTabSelected(tabId);
                }
            }
        }
    }
}
