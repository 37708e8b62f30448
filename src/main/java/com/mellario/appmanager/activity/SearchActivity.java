/*
 * Search screen: a BusinessActivity whose createPage supplies a SearchTab, keeping the base
 * dialogs and click forwarding.
 */
package com.mellario.appmanager.activity;

import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.SearchTab;

public class SearchActivity extends BusinessActivity {

    @Override
    protected final BasePage createPage() {
        return new SearchTab(this);
    }
}
