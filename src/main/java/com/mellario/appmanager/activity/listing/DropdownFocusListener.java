/*
 * Opens the search tab's input dropdown each time that input gains focus; losing focus does
 * nothing.
 */
package com.mellario.appmanager.activity.listing;

import android.view.View;

final class DropdownFocusListener implements View.OnFocusChangeListener {
    DropdownFocusListener(SearchTab searchTab) {
        this.searchTab = searchTab;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus) this.searchTab.searchInput.showDropDown();
    }

    final SearchTab searchTab;
}
