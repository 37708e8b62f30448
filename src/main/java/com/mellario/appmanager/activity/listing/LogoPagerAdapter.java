/*
 * Supplies a ViewPager with three fixed intro pages, inflating one layout per position through the
 * owning LogoTab's inflater and adding it to the container; destroyItem removes it again. Only the
 * third page gets a LogoPageClickListener. tab must be set before any page is built, and detach
 * clears it.
 */
package com.mellario.appmanager.activity.listing;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.appmanager.R;

final class LogoPagerAdapter extends PagerAdapter {
	
	LogoTab tab;

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		return (v == (View) obj);
	}
	
	public void detach() {
		if (tab != null) {
			tab = null;
		}
	}

	@Override
	public Object instantiateItem(View v, int position) {
		View view = null;
		
		switch (position) {
			case 0: {
				view = tab.inflater.inflate(R.layout.activity_logo_1, null);
			} break;
			case 1: {
				view = tab.inflater.inflate(R.layout.activity_logo_2, null);
			} break;
			case 2: {
				view = tab.inflater.inflate(R.layout.activity_logo_3, null);
				// The container is passed as the pager, so that tap hides the whole pager.
				view.setOnClickListener(new LogoPageClickListener(this, v));
			} break;
		}
		
		((ViewGroup) v).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View v, int position, Object obj) {
		((ViewPager) v).removeView((View) obj);
	}
	
}
