/*
 * Shows the search tab's clear button while its input holds any text and hides it (GONE, taking no
 * layout space) when the input is empty; only afterTextChanged acts.
 */
package com.mellario.appmanager.activity.listing;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class SearchTextWatcher implements TextWatcher {

    final SearchTab searchTab;

    SearchTextWatcher(SearchTab searchTab) {
        this.searchTab = searchTab;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The tab may have no clear button, in which case nothing changes; the length check reads
        // the input's current text, not the Editable passed in.
        if(searchTab.clearButton != null) {
            if(searchTab.searchInput.getText().toString().length() > 0) {
                searchTab.clearButton.setVisibility(View.VISIBLE);
            } else {
                searchTab.clearButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
