/*
 * Handles taps on the last intro page. It hides the logo_point view and the pager, then sets
 * LogoTab.lastShownTime to now so loadData's 1.5-second wait counts from this tap. Last, it starts
 * loading through the adapter's tab.
 */
package com.mellario.appmanager.activity.listing;

import android.view.View;

import com.mellario.appmanager.R;

final class LogoPageClickListener implements View.OnClickListener {
	
	LogoPageClickListener(LogoPagerAdapter adapter, View pager) {
		this.adapter = adapter;
		this.pager = pager;
	}
	
	final LogoPagerAdapter	adapter;
	private final View		pager;

	@Override
	public void onClick(View v) {
		adapter.tab.pageContainer.findViewById(R.id.logo_point).setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		
		LogoTab.lastShownTime = System.currentTimeMillis();
		adapter.tab.startLoading();
	}

}
