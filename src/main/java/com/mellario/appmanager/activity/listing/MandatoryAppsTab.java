/*
 * Shows the must-have apps in groups. loadData fetches the list for the second LogoTab record and
 * splits it into TaskGroups. showData renders each group as a titled grid with a button that
 * starts all of that group's downloads, and empty or failed loads show the matching view.
 * loadContent drives the shared AsyncPage task: createTabContent calls it first, and a tap on the
 * error view calls it again.
 */
package com.mellario.appmanager.activity.listing;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.MandatoryAppAdapter;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.model.AppRecord;
import com.mellario.appmanager.model.TaskGroup;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.net.NetworkException;
import com.mellario.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Page listing the must-have apps in groups.
 * 
 */
public final class MandatoryAppsTab extends AsyncPage {

	public MandatoryAppsTab(BaseActivity activity) {
		super(activity);
	}
	
	private ViewGroup container;
	
	/**
	 * Runs the task only when it is neither running nor done, so a second call while loading does
	 * nothing; the loading view replaces the contents first.
	 */
	private void loadContent() {
		if (!task.isRunning() && !task.isDone()) {
			container.removeAllViews();
			container.addView(createLoadingView());
			AnalyticsTracker.execute(task);
		}
	}
	
	@Override
	public Object loadData() throws NetworkException {
		// Needs LogoTab.tabs to be filled already, since index 1 is read.
		AppRecord tab = LogoTab.tabs.get(1);
		List<DownloadTask> tasks = AppRepository.getDefaultList(tab.listId, tab.appSource);
		List<TaskGroup> groups = new ArrayList<TaskGroup>();
		TaskGroup group = null;
		for(DownloadTask task:tasks){
			com.mellario.appmanager.model.DownloadTask dt=(com.mellario.appmanager.model.DownloadTask)task.getListener();
			// A non-empty group name starts a new group
			if(!TextUtils.isEmpty(dt.groupName)){
				group=new TaskGroup();
				groups.add(group);
				group.name=dt.groupName;
			}
			// Tasks with an empty name join the latest group: names "A","","","B","" give group A
			// with three tasks and group B with two. The first task must carry a name, as group is
			// still null until then.
			group.items.add(task);
		}
		return groups;
	}

	@Override
	protected void showData(Object data) {
		List<TaskGroup> groups=(List<TaskGroup>)data;
		if (groups!=null&&groups.size()>0) {
			// One scroll view holds all groups; each group layout is added to its mandatory_layout
			// child.
			ScrollView layout = (ScrollView) inflater.inflate(R.layout.mandatory_layout, null);
			container.removeAllViews();
			container.addView(layout);
			for(int i=0;i<groups.size();i++){
				LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.mandatory_item_layout, null);
				GridView grid = (GridView) itemLayout.findViewById(R.id.mandatory_grid);
				// A ColorDrawable of 0 is fully transparent, so grid taps show no highlight.
				grid.setSelector(new ColorDrawable(0));
				grid.setAdapter(new MandatoryAppAdapter(activity, groups.get(i).items));
				ViewGroup lay = (ViewGroup) container.findViewById(R.id.mandatory_layout);
				lay.addView(itemLayout);

				String name=groups.get(i).name;
				TextView tv = (TextView) itemLayout.findViewById(R.id.mandatory_apps_title);
				TextView intro = (TextView) itemLayout.findViewById(R.id.mandatory_intro);
				// A name of the form "title{intro}" is split at the first brace. "Games{Top
				// picks}" gives index 5, title "Games" and intro "Top picks", with the last
				// character dropped as the closing brace. Without both braces the intro row is
				// hidden.
				if(name.contains("{")&&name.contains("}")){
					int index=name.indexOf("{");
					tv.setText(name.substring(0, index));
					intro.setText(name.substring(index+1, name.length()-1));
				}else{
					tv.setText(name);
					itemLayout.findViewById(R.id.mandatory_intro_layout).setVisibility(View.GONE);
				}
				
				Button button=(Button) itemLayout.findViewById(R.id.mandatory_button);
				// The tag carries the group so onClick can reach its tasks.
				button.setTag(groups.get(i));
				button.setOnClickListener(this);
			}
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
		container.setBackgroundColor(0xFF0000FF);
		container.addView(createEmptyView("暂无推荐应用"));
	}
	
	private BaseAdapter adapter;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter = null;
		}
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			// A click whose view id equals R.layout.error reloads through loadContent.
			case R.layout.error: {
				loadContent();
			} break;
			case R.id.mandatory_button:
				//下载
				view.setBackgroundResource(R.drawable.bg_audition_enable);
				view.setOnClickListener(null);
				Object tag=view.getTag();
				if(tag!=null){
					TaskGroup tg=(TaskGroup) tag;
					List<DownloadTask> items=tg.items;
					for(DownloadTask t:items){
						//从必备软件安装,上报type为72002
						((com.mellario.appmanager.model.DownloadTask)t.getListener()).setIncomingRoad(72002);
						// Each task is tagged for reporting and then started with DownloadManager.
						DownloadManager.startTask(activity, t);
					}
				}
				break;
			default:;
		}
	}
	
}
