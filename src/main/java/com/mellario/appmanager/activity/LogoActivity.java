/*
 * Launch screen hosting a LogoTab. It never finishes for lack of tabs. onCreate always creates the
 * launcher shortcut. With the "2_zhushou_" source extra it finishes right away; otherwise it runs
 * an UpdateChecker through AnalyticsTracker.
 */
package com.mellario.appmanager.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.LogoTab;
import com.mellario.appmanager.update.UpdateChecker;
import com.mellario.appmanager.util.AppActions;
import com.mellario.thread.AnalyticsTracker;

public class LogoActivity extends BusinessActivity {

    @Override
    protected final BasePage createPage() {
        return new LogoTab(this);
    }

    @Override
    protected final boolean finishIfNothingToShow() {
        // Returning false makes onCreate always build the LogoTab, even when LogoTab.tabs is
        // empty.
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Flushes pending analytics after super.onBackPressed has started finishing the activity.
        AnalyticsTracker.flush();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A launch with this source only creates the shortcut and closes; super.onCreate still
        // runs, as an activity that skips it is not allowed to start.
        if ("2_zhushou_".equals(getIntent().getStringExtra("source"))) {
            super.onCreate(savedInstanceState);
            AppActions.createShortcut(this, getClass());
            finish();
        } else {
            super.onCreate(savedInstanceState);
            AppActions.createShortcut(this, getClass());
            AnalyticsTracker.execute(new UpdateChecker());
        }
    }
}
