/*
 * Shows the recommended apps. loadData reads the first LogoTab record, keeps its listId and
 * appSource as categoryId and sortOrder, and fetches the app list. showData puts a non-empty list
 * into an AppListView with a RecommendAdapter that receives both values, and shows the empty view
 * otherwise. loadContent runs the shared task only when it is neither running nor done, and
 * onDestroy releases the adapter.
 */
package com.mellario.appmanager.activity.listing;

import android.view.View;
import android.view.ViewGroup;

import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.RecommendAdapter;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.model.AppRecord;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.widget.AppListView;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.net.NetworkException;

import java.util.List;

/**
 * Page listing the recommended apps.
 * 
 */
public final class RecommendAppsTab extends AsyncPage {

	public RecommendAppsTab(BaseActivity activity) {
		super(activity);
	}
	
	private ViewGroup container;
	
	private void loadContent() {
		if (!task.isRunning() && !task.isDone()) {
			container.removeAllViews();
			container.addView(createLoadingView());
			AnalyticsTracker.execute(task);
		}
	}
	private int categoryId;
	private int sortOrder;
	
	@Override
	public Object loadData() throws NetworkException {
		// LogoTab.tabs must already hold at least one record.
		AppRecord tab=LogoTab.tabs.get(0);
		categoryId=tab.listId;
		sortOrder=tab.appSource;
		// The fetch uses categoryId and 0; sortOrder is kept only for the adapter.
		return AppRepository.getAppList(categoryId,0);
	}

	@Override
	protected void showData(Object data) {
		List appList=(List)data;
		if (appList!=null&&appList.size()>0) {
			AppListView content = (AppListView) inflater.inflate(R.layout.recommend_list_view, null);
			// A null divider removes the lines between rows.
			content.setDivider(null);
			recommendAdapter = new RecommendAdapter(activity, appList,categoryId,sortOrder);
			content.addFooterView(null);
			content.setAdapter(recommendAdapter);
			container.removeAllViews();
			container.addView(content);
		}else{
			showEmpty();
		}
	}
	
	@Override
	public View createTabContent(String title) {
		container = (ViewGroup) inflater.inflate(R.layout.apps_list_view, null);
		loadContent();
		return container;
	}
	
	@Override
	protected void showError() {
		container.removeAllViews();
		container.addView(createErrorView());
	}
	
	@Override
	protected void showEmpty() {
		container.removeAllViews();
		container.addView(createEmptyView("暂无推荐应用"));
	}
	
	private RecommendAdapter recommendAdapter;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recommendAdapter != null) {
			recommendAdapter.release();
			recommendAdapter = null;
		}
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.layout.error: {
				loadContent();
			} break;
			default:;
		}
	}
	
}
