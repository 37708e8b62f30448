/*
 * ListView that keeps a single "load more" footer in step with its adapter's loading state and
 * forwards scroll events to a BaseItemAdapter. Scroll callbacks record the visible range, refresh
 * the footer when the last row comes into view, and pass the event on. The footer shows a spinner
 * while the adapter's ApkScanner is in state 0 or 1 and removes itself at 2. At 3 it becomes a tap
 * target that clears results and loads again. Subclasses such as FloatingListView read the
 * recorded firstVisibleItem.
 */
package com.mellario.appmanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellario.adapter.BaseItemAdapter;
import com.mellario.appmanager.R;
import com.mellario.session.ApkScanner;

/**
 * 
 * 应用ListView
 * 
 */
public class AppListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Set by setAdapter and null until then; every use in this class checks for null first.
     */
    protected BaseItemAdapter<?> dataAdapter;

    /* 可见第一项 */
    protected int firstVisibleItem;

    /**
     * 可见总项数
     */
    protected int visibleItemCount;

    /**
     * ListView 滚动状态
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private View footerView;

    public AppListView(Context context) {
        this(context, null);
    }

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own scrolling so it can update the footer and forward events to
        // the adapter.
        setOnScrollListener(this);
        setDivider(getResources().getDrawable(R.drawable.divider));
        setFadingEdgeLength(0);
        // A zero cache color hint makes the scrolling cache transparent, so the list background
        // shows while scrolling.
        setCacheColorHint(0);
    }

    /**
     * Does nothing until a footer exists and the adapter supplies a task handler; unknown states
     * leave the footer unchanged.
     */
    private void updateFooterState() {
        ApkScanner taskHandler = dataAdapter != null ? dataAdapter.getTaskHandler() : null;
        if (footerView != null && taskHandler != null) {
            switch (taskHandler.getState()) {
                case 0:
                case 1:
                    // 显示加载中
                    footerView.setVisibility(View.VISIBLE);
                    footerView.findViewById(R.id.loading_icon).setVisibility(View.GONE);
                    footerView.findViewById(R.id.load_progress).setVisibility(View.VISIBLE);
                    ((TextView) footerView.findViewById(R.id.hint)).setText(R.string.loaditem_loading);
                    break;
                case 2:
                    // 加载完毕，移除底栏
                    footerView.setVisibility(View.GONE);
                    // The field keeps the removed footer, so later scrolls still call back here
                    // and state 2 just hides it again.
                    removeFooterView(footerView);
                    footerView.requestLayout();

                    break;
                case 3:
                    // 加载失败，点击重试
                    footerView.findViewById(R.id.load_progress).setVisibility(View.GONE);
                    ImageView iconView = ((ImageView) footerView.findViewById(R.id.loading_icon));
                    iconView.setImageResource(R.drawable.load_failed);
                    iconView.setVisibility(View.VISIBLE);
                    ((TextView) footerView.findViewById(R.id.hint)).setText("请重试");
                    // Only the failed state makes the footer clickable, routing taps to onClick
                    // below.
                    footerView.setOnClickListener(this);
                    footerView.requestLayout();
                    break;
            }
        }
    }

    @Override
    public void addFooterView(View v) {
        // The argument is ignored: the first call creates one LoadingView, and every call adds
        // that same view.
        if (footerView == null) {
            footerView = new LoadingView(getContext());
        }
        super.addFooterView(footerView);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
    }

    
    @Override
    public void onClick(View v) {
        if (v == footerView && dataAdapter != null) {
            // A failed handler counts as finished, so it is reset before loading again.
            dataAdapter.getTaskHandler().clearResults();
            dataAdapter.loadMore();
            // Refreshes the footer at once to show loading rather than waiting for the next
            // scroll.
            updateFooterState();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dataAdapter != null) {
            dataAdapter.release();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        this.firstVisibleItem = firstVisibleItem;
        // The sum equals the total only when the last row, the footer, is on screen, e.g. first 10
        // plus 8 visible with 18 rows.
        if (this.footerView != null && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            updateFooterState();
        }

        if (dataAdapter != null) {
            dataAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (dataAdapter != null) {
            dataAdapter.onScrollStateChanged(view, scrollState);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be a BaseItemAdapter or this cast throws ClassCastException.
        dataAdapter = (BaseItemAdapter) adapter;
    }
}
