/*
 * Start page that prepares data and then hands over to MainActivity. createTabContent inflates the
 * layout, shows the app version, stamps lastShownTime and starts the load. loadData sets up the
 * app table and gives each existing download task a fresh model listener. It then waits until 1.5
 * seconds have passed since the stamp and fetches the frames. dispatchMessage builds the static
 * tabs list from the first two frames plus a locally made third record; RecommendAppsTab and
 * MandatoryAppsTab read that list by index. It then opens MainActivity and finishes this activity,
 * and with fewer frames showError opens dialog 2.
 */
package com.mellario.appmanager.activity.listing;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.appdb.AppInfoDao;
import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.model.AppRecord;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.net.NetworkException;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Start page that loads the tab data and then opens the main activity.
 * 
 */
public final class LogoTab extends AsyncPage implements ViewPager.OnPageChangeListener  {

	/**
	 * Filled only by dispatchMessage, which clears it first, so repeated loads keep three entries.
	 * The other pages read indexes 0 and 1 and need this fill to have happened.
	 */
	public static final List<AppRecord>	tabs = new ArrayList<AppRecord>();
	
	
	
	/**
	 * Milliseconds since the epoch, set when the page is built and when the last intro page is
	 * tapped.
	 */
	static long lastShownTime = 0;
	
	public LogoTab(BaseActivity activity) {
		super(activity);
	}
	
	ViewGroup pageContainer;
	
	@Override
	public Object loadData() throws NetworkException {
		// The instance is created with the application context before initAppTable runs.
		AppInfoDao.getInstance(activity.getApplicationContext());
		AppInfoDao.initAppTable();
		List tasks = TaskManager.getInstance().getTasks();
		Iterator iterator = tasks.iterator();
		while (iterator.hasNext()) {
			// Each task gets a new model DownloadTask as its listener, the same model type that
			// MandatoryAppsTab casts listeners to.
			DownloadTask downloadTask=(DownloadTask) iterator.next();
			downloadTask.setListener(new com.mellario.appmanager.model.DownloadTask());
		}
		
		// STANDBY 1.5 SECONDS
		long now = System.currentTimeMillis();
		if (now - lastShownTime < 1500) {
			// The remainder is taken from a fresh clock reading: a stamp 400 ms old gives wait =
			// 1100. If the clock has passed 1500 ms since the earlier check, wait is zero or less
			// and the wait is skipped.
			long wait = 1500 - (System.currentTimeMillis() - lastShownTime);
			if (wait > 0) {
				// wait needs this object's monitor; with no notify in this class it sleeps out the
				// timeout, and an interruption is only printed before loading goes on.
				synchronized (this) {
					try {
						this.wait(wait);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return AppRepository.getFrames();
	}
	
	/**
	 * Left empty because dispatchMessage handles the result itself.
	 */
	@Override
	protected void showData(Object data) {
		
	}
	
	/**
	 * Needs at least two frames in the result; a shorter list reaches showError.
	 */
	@Override
	protected void dispatchMessage(Message msg){
		if (activity != null) {
			// A null result, or one with fewer than two entries, goes to showError; with three
			// frames, the third is ignored.
			if (task.result!=null && ((List) task.result).size() > 1) {
				List list = (List) task.result;
				tabs.clear();
				tabs.add((AppRecord) list.get(0));
				tabs.add((AppRecord) list.get(1));
				
				AppRecord tool = new AppRecord();
				// The third tab is built locally, with only its label.
				tool.label = "工具";
				
				tabs.add(tool);
				// Finishing this activity keeps the start page out of the back stack.
				Intent intent = new Intent(activity, MainActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
			else {
				showError();
			}
		}
	}

	@Override
	public View createTabContent(String tag) {
		pageContainer = (ViewGroup) inflater.inflate(R.layout.activity_logo, null);
		
		TextView nameText=(TextView) pageContainer.findViewById(R.id.logo_name_text);
		String version="";
		// If the package lookup fails, the version text keeps its layout value.
		PackageManager pm = activity.getPackageManager();  
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			version=pi.versionName;
			nameText.setText("手机版 "+version);
		} catch (PackageManager.NameNotFoundException e) {
		} 
		
		// Stamped before loading, so the wait in loadData starts from when the page is built.
		lastShownTime = System.currentTimeMillis();
		startLoading();
		return pageContainer;
	}
	
	/** Retry button of the no-network dialog: a failed task (state 3) loads the tabs again. */
	public void retry() {
		startLoading();
	}

	@Override
	protected void showError() {
		System.out.println("aaa");
		activity.showDialog(2);
	}
	
	@Override
	protected void showEmpty() {
		pageContainer.removeAllViews();
		pageContainer.addView(createEmptyView("暂无推荐应用"));
	}

	@Override
	protected View createErrorView() {
		return super.createErrorView();
	}
	
	LogoPagerAdapter pagerAdapter;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pagerAdapter != null) {
			pagerAdapter.detach();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The chosen dot gets point_select and its neighbours get point_unselect. Only neighbours
		// are reset, which keeps the dots right as pages move one step at a time.
		switch (position) {
			case 0:
				ImageView point_1=(ImageView)activity.findViewById(R.id.point_1);
				point_1.setImageResource(R.drawable.point_select);
				ImageView point_2 = (ImageView)activity.findViewById(R.id.point_2);
				point_2.setImageResource(R.drawable.point_unselect);
				break;
			case 1:
				ImageView img1=(ImageView)activity.findViewById(R.id.point_1);
				img1.setImageResource(R.drawable.point_unselect);
				ImageView img2=(ImageView)activity.findViewById(R.id.point_2);
				img2.setImageResource(R.drawable.point_select);
				ImageView img3=(ImageView)activity.findViewById(R.id.point_3);
				img3.setImageResource(R.drawable.point_unselect);
				break;
			case 2:
				ImageView img2_1=(ImageView)activity.findViewById(R.id.point_2);
				img2_1.setImageResource(R.drawable.point_unselect);
				ImageView img3_1=(ImageView)activity.findViewById(R.id.point_3);
				img3_1.setImageResource(R.drawable.point_select);
				break;
		}

	}
}
