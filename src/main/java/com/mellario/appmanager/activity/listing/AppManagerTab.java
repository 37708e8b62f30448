/*
 * Builds the APK manager page: two collapsible lists, one for packages not installed and one for
 * installed ones, each wrapped in a ListPanel with its bar, list, arrow icon, count, empty view
 * and frame. createTabContent creates an AppScanner that feeds both ManageAppAdapters and
 * registers it with SdcardChangeReciver. It then starts an ApkScanner around that AppScanner
 * through AnalyticsTracker and keeps it in a static field shared by onTabSelected, onClick,
 * onStateChanged and onDestroy. Tapping a bar toggles which list is open. The clear button opens a
 * dialog only once the scan is idle, and clearInstalledApks deletes the listed files. Coming back
 * to the tab reruns a finished scan after emptying both adapters.
 */
package com.mellario.appmanager.activity.listing;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.adapter.ManageAppAdapter;
import com.mellario.appmanager.receiver.SdcardChangeReciver;
import com.mellario.appmanager.util.AppScanner;
import com.mellario.appmanager.widget.AppListView;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.session.ApkScanner;
import com.mellario.session.AppLogger;
import com.mellario.task.StateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class represents Manage App Activity/Tab
 *
 */
public final class AppManagerTab extends BasePage implements StateListener {
	
	/**
	 * Static, so it outlives this instance and is replaced by every createTabContent. onClick and
	 * onStateChanged call it without a null check, so they need createTabContent to have run and
	 * onDestroy not yet.
	 */
	public static ApkScanner	scanner;
	
	public AppManagerTab(BaseActivity activity) {
		super(activity);
	}
	
	/**
	 * Set by createTabContent; findView depends on it, so no lookup may happen before the layout
	 * is inflated.
	 */
	private View contentView;

	private View findView(int id) {
		return contentView.findViewById(id);
	}
	
	public ListPanel	notInstalledPanel;
	public ListPanel	installedPanel;
	public ManageAppAdapter	installedAdapter;
	public ManageAppAdapter	notInstalledAdapter;
	/**
	 * Holds the clear-all row; onStateChanged hides it in state 0, together with the installed
	 * list.
	 */
	public LinearLayout clearAllLayout ;
	/**
	 * Holds the inflated load layout; onTabSelected shows it again when a scan is rerun.
	 */
	public LinearLayout loadProgressLayout ;
	
	public TextView clearButton;
	
	/**
	 * Copies the installed adapter's items, hands them to a DeleteApkFilesThread and empties the
	 * adapter at once, so the rows vanish before the files are gone. Each item must be a
	 * DownloadTask, since the thread casts to it.
	 */
	public void clearInstalledApks() {
		final ManageAppAdapter adapter =
			(ManageAppAdapter) installedPanel.list.getAdapter();
		
		// The copy gives the thread a list of its own, apart from whatever clearItems empties on
		// this thread right after.
		final List apps = new ArrayList();
		apps.addAll(adapter.getItems());
		
		new DeleteApkFilesThread(this, apps).start();
		
		adapter.clearItems();
	}

	@Override
	public View createTabContent(String tag) {
		// Inflated without a parent; the view is returned for the host to attach.
		contentView = inflater.inflate(R.layout.appmgr_page_apk_manager, null);

		// -- Initialize scanner

		final AppScanner appScanner = new AppScanner();
		
		// Registers the new scanner for package changes, so installs and uninstalls move its rows;
		// MainActivity.onDestroy clears the listeners.
		SdcardChangeReciver.addListener(appScanner);
		
		// The same scanner is also stored in the single static listener field, which every new
		// createTabContent overwrites.
		SdcardChangeReciver.listener = appScanner;


		// -- Initialize uninstalled list

		{
			final RelativeLayout bar = (RelativeLayout) findView(R.id.notinstall_list_bar);
			bar.setOnClickListener(this);

			final AppListView list = (AppListView) findView(R.id.notinstall_list);
			final ImageView icon = (ImageView) findView(R.id.notinstall_list_bar_icon);
			final TextView count = (TextView) findView(R.id.notinstall_count);

			// The not-installed adapter is built with false and the installed one with true; the
			// scanner reaches each through its own field.
			notInstalledAdapter = new ManageAppAdapter(activity, false);
			// Makes this tab the adapter's StateListener, so onStateChanged hears from it.
			notInstalledAdapter.setEmptyListener(this);
			appScanner.uninstalledAdapter = notInstalledAdapter;

			// The adapter also handles item clicks and long clicks.
			list.setAdapter(notInstalledAdapter);
			list.setOnItemClickListener(notInstalledAdapter);
			list.setOnItemLongClickListener(notInstalledAdapter);
			
			LinearLayout notinstall_list_empty_view = (LinearLayout)findView(R.id.notinstall_list_empty_view);

			FrameLayout frameLayout = (FrameLayout)findView(R.id.no_installled_list_parent);
			
			notInstalledPanel = new ListPanel(bar, list, icon, count,notinstall_list_empty_view,frameLayout);
		}

		// -- Initialize installed list

		{
			final RelativeLayout bar = (RelativeLayout) findView(R.id.installed_list_bar);
			// The load layout is filled here with the inflated load view.
			loadProgressLayout=(LinearLayout) findView(R.id.load_progress);
			View loadContentView=inflater.inflate(R.layout.load, null);
			loadProgressLayout.addView(loadContentView);
			bar.setOnClickListener(this);

			final AppListView list = (AppListView) findView(R.id.installed_list);
			installedAdapter = new ManageAppAdapter(activity, true);
			installedAdapter.setEmptyListener(this);
			appScanner.installedAdapter = installedAdapter;
			list.setAdapter(installedAdapter);
			list.setOnItemClickListener(installedAdapter);
			list.setOnItemLongClickListener(installedAdapter);
			
			ImageView installed_list_bar_icon = (ImageView) findView(R.id.installed_list_bar_icon);
			TextView installed_count = (TextView) findView(R.id.installed_count);

			LinearLayout installed_list_empty_view = (LinearLayout)findView(R.id.installed_list_empty_view);
			
			FrameLayout frameLayout = (FrameLayout)findView(R.id.installled_list_parent);
			
			installedPanel = new ListPanel(bar, list, installed_list_bar_icon, installed_count,installed_list_empty_view,frameLayout);
			
			clearAllLayout=(LinearLayout) findView(R.id.clear_installed_all_apk);
			// Before any scan the size label reads the clear_all_size string formatted with "0MB".
			installedPanel.sizeView = (TextView) findView(R.id.insted_size);
			Resources resource = activity.getResources();
			String sizeString = resource.getString(R.string.clear_all_size, "0MB");
			installedPanel.sizeView.setText(sizeString);
			clearButton = (TextView) findView(R.id.insted_clear);
			clearButton.setOnClickListener(this);
		}

		// A new ApkScanner replaces any earlier one in the static field and is run through
		// AnalyticsTracker.execute.
		scanner = new ApkScanner(appScanner);
		AnalyticsTracker.execute(scanner);

		return contentView;
	}
	
	@Override
	public void onDestroy() {
		// Cancels, then releases the scanner, and nulls the static field, so a second onDestroy or
		// a later onTabSelected finds nothing to stop.
		if (scanner != null) {
			scanner.cancel();
			scanner.release();
			scanner = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Open lists get the down arrow and the expanded bar background; closed ones get the up
		// arrow and the plain background.
		switch (view.getId()) {
			case R.id.notinstall_list_bar:
			{
				// Tapping the not-installed bar always swaps the two lists, so exactly one is open
				// afterwards.
				if (notInstalledPanel.isExpanded()) {
					notInstalledPanel.setListVisibility(View.GONE);
					installedPanel.setListVisibility(View.VISIBLE);
					
					notInstalledPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg);
					
					installedPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg_expand);
					
					notInstalledPanel.icon.setImageResource(
						R.drawable.common_list_bar_up_arrow);
					
					installedPanel.icon.setImageResource(
						R.drawable.common_list_bar_down_arrow);
				}
				else {
					
					notInstalledPanel.icon.setImageResource(
						R.drawable.common_list_bar_down_arrow);
					
					installedPanel.icon.setImageResource(
						R.drawable.common_list_bar_up_arrow);
					
					installedPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg);
					
					notInstalledPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg_expand);
					
					notInstalledPanel.setListVisibility(View.VISIBLE);
					installedPanel.setListVisibility(View.GONE);
				}
			}	break;
			case R.id.installed_list_bar:
			{
				// Tapping the open installed bar only closes it, which can leave both lists
				// closed; tapping it when closed opens it and closes the other.
				if (installedPanel.isExpanded()) {
					installedPanel.setListVisibility(View.GONE);
					
					installedPanel.icon.setImageResource(
						R.drawable.common_list_bar_up_arrow);
					
					installedPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg);
				}
				else {
					installedPanel.setListVisibility(View.VISIBLE);
					notInstalledPanel.setListVisibility(View.GONE);
					
					notInstalledPanel.icon.setImageResource(
						R.drawable.common_list_bar_up_arrow);
					
					installedPanel.icon.setImageResource(
						R.drawable.common_list_bar_down_arrow);
					
					notInstalledPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg);
					
					installedPanel.bar.setBackgroundResource(
						R.drawable.common_list_bar_bg_expand);
				}
				
			}	break;
			case R.id.insted_clear:
				// Clearing is offered only while the scanner is idle, through dialog id 2 with the
				// installed adapter; otherwise a toast asks the user to wait for the scan.
				if(scanner.isIdle()){
					((MainActivity) activity).showDialogFor(2, null, installedAdapter);
				}else{
					ToastHelper.show("正在扫描安装包，请稍后...");
				}
				break;
		}
	}
	
	@Override
	public void onTabSelected(String id) {
		super.onTabSelected(id);
		// Only tab id "2" triggers a rescan.
		if (id.equals("2")) {
			// Rescan only when the scanner is not already working
			if ( scanner!=null && scanner.getState() > 1) {
				// Only a finished scan (2 or 3) is run again; state 0 is a scan still queued, as on
				// the first visit. The old scan is cancelled and both adapters are refreshed before
				// it is registered again.
				scanner.cancel();
				// The progress view is shown and both adapters are emptied, each behind a null
				// check, before the same scanner object is executed again.
				loadProgressLayout.setVisibility(View.VISIBLE);
				AppListView notInstalledList = notInstalledPanel.list;
				ManageAppAdapter appAdapter = (ManageAppAdapter) notInstalledList.getAdapter();
				if(appAdapter!=null){
					appAdapter.clearItems();
				}
				AppListView appListView = installedPanel.list;
				ManageAppAdapter installappAdapter = (ManageAppAdapter) appListView.getAdapter();
				if(installappAdapter!=null){
					installappAdapter.clearItems();
				}
				AnalyticsTracker.execute(scanner);
			}
			else {
				ToastHelper.show("正在扫描安装包，请稍后...");
			}
			
		}
	}

	@Override
	public void onStateChanged(int state) {
		// Notices that arrive mid-scan are ignored. State 0 hides the clear-all row and the
		// installed list and shows its empty view. State 1 hides the not-installed list and shows
		// its empty view. Any other state does nothing.
		if(scanner.isIdle()){
			AppLogger.log("onDataChanged");
			switch(state) {
				case 0:
					clearAllLayout.setVisibility(View.GONE);
					installedPanel.list.setVisibility(View.GONE);
					installedPanel.emptyView.setVisibility(View.VISIBLE);
					break;
				case 1:
					notInstalledPanel.list.setVisibility(View.GONE);
					notInstalledPanel.emptyView.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
}
