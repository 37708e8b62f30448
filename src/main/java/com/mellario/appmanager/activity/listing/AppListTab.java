/*
 * Shows app search results for one keyword inside a tab. createTabContent inflates a container
 * and, when the task has neither cached nor expired data, puts a loading view in it and runs the
 * task. loadData returns the first page (offset 0) of repository search results for the keyword.
 * showData, showError and showEmpty each replace the container's whole content with a result list,
 * an error view or an empty view, so the container must already exist. The keyword is fixed by the
 * constructor.
 */
package com.mellario.appmanager.activity.listing;

import android.view.View;
import android.view.ViewGroup;

import com.mellario.appmanager.R;
import com.mellario.appmanager.adapter.SearchAdapter;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.widget.AppListView;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.net.NetworkException;

import java.util.List;

public final class AppListTab extends AsyncPage {

    @Override
    public final View createTabContent(String title) {
        container = (ViewGroup) inflater.inflate(R.layout.apps_list_view, null);
        // Loading starts only when the task has neither cached nor expired data; otherwise the
        // freshly inflated layout is returned as it is, with no loading view and no task run.
        if(!task.isCached() && !task.isExpired()) {
            container.removeAllViews();
            container.addView(createLoadingView());
            AnalyticsTracker.execute(task);
        }
        return container;
    }

    @Override
    public final Object loadData() throws NetworkException {
        return AppRepository.search(this.keyword,0);
    }

    public AppListTab(BaseActivity activity, String keyword) {
        super(activity);
        this.keyword = keyword;
    }

    @Override
    protected final void showData(Object data) {
        List appList = (List)data;
        // A null or empty result list goes to the empty view rather than an empty list.
        if(appList != null && appList.size() > 0) {
            AppListView listView = (AppListView)inflater.inflate(R.layout.recommend_list_view, null);
            this.adapter = new SearchAdapter(activity, appList,keyword);
            listView.addFooterView(null);
            listView.setAdapter(adapter);
            container.removeAllViews();
            container.addView(listView);
        } else {
            showEmpty();
        }
    }

    @Override
    protected final void showError() {
        container.removeAllViews();
        container.addView(createErrorView());
    }

    @Override
    protected final void showEmpty() {
        container.removeAllViews();
        container.addView(createEmptyView("找不到~"));
    }

    ViewGroup container;
    SearchAdapter adapter;
    String keyword;
}
