/*
 * AppListView that draws a floating section header over the top of the list, showing the label of
 * the section the first visible row belongs to. Section labels come from the adapter when it is
 * set. Each scroll finds the nearest labeled position at or above the first visible row. It then
 * either pins the header at the top or, when the next row starts a new section, pushes the header
 * up with that row. The header is inflated without being added as a child, so this class measures,
 * lays out, draws and takes touches for it by hand.
 */
package com.mellario.appmanager.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mellario.appmanager.R;

import java.util.HashMap;

/**
 * 
 * 带有浮动层的ListView
 * 
 */
public final class FloatingListView extends AppListView {
    
    /**
     * Maps adapter positions to the section label that starts there; positions without an entry
     * continue the section above.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, String> sectionMap;

    /**
     * 1 when the header sits at the top, 2 when the next section is pushing it up.
     */
    private int headerState;
    
    private int headerWidth;

    private int headerHeight;
    
    /**
     * Header bounds from the last scroll, reapplied in onLayout after each list layout pass.
     */
    private int layoutTop;
    
    private int layoutBottom;

    private TextView headerText;

    private ViewGroup headerView;
    
    private int stickyPosition;
    
    private View.OnClickListener headerClickListener;
    
    
    public FloatingListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false, so the header never joins the list's children;
        // drawChild below renders it anyway.
        headerView = (ViewGroup) inflater.inflate(R.layout.listcategory, this, false);
        headerView.setId(R.layout.listcategory);

        headerText = (TextView) headerView.findViewById(R.id.textview1);

        requestLayout();
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    protected final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // After the rows are drawn the header is painted over them. The exception is when position
        // 0 is first and starts below the top, so no header covers a list already at its start.
        if (headerView != null && dataAdapter != null && dataAdapter.getCount() > 0) {
            View view = getChildAt(0);
            if (firstVisibleItem == 0 && view.getTop() > 0) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                drawChild(canvas, headerView, getDrawingTime());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null && dataAdapter != null && dataAdapter.getCount() > 0) {
            headerView.layout(0, layoutTop, headerWidth, layoutBottom);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ListView#onMeasure(int, int)
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null && dataAdapter != null && dataAdapter.getCount() > 0) {
            // Measured with the list's own specs, so the header width normally matches the list.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        if (headerText == null || dataAdapter == null || dataAdapter.getCount() <= 0) {
            return;
        }

        String text = null;
        // Walks back to the closest labeled position: with labels at 0 and 5, a first visible row
        // of 3 uses the label from 0 and sets stickyPosition to 0.
        for (int i = firstVisibleItem; i >= 0; i--) {
            text = sectionMap.get(i);
            if (text != null) {
                stickyPosition = i;
                break;
            }
        }

        if (text != null) {
            headerText.setText(text);
            View child = getChildAt(0);
            if (child != null) {
                int bottom = child.getBottom();
                boolean isNextSection = false;
                if (firstVisibleItem + 1 < dataAdapter.getCount()) {
                    String nextletter = null;
                    if (dataAdapter != null && sectionMap != null) {
                        nextletter = sectionMap.get(firstVisibleItem + 1);
                    }
                    isNextSection = nextletter != null;
                }
                // The header is pushed only when the next row opens a section and the top row's
                // bottom edge is above the header's height.
                if (isNextSection && bottom < headerHeight) {
                    headerState = 2;
                } else {
                    headerState = 1;
                }

                switch (headerState) {
                    case 1:
                        layoutTop = 0;
                        layoutBottom = headerHeight;
                        headerView.layout(0, 0, headerWidth, layoutBottom);
                        break;
                    case 2:
                        // The header's bottom follows the top row's bottom: with height 40 and
                        // bottom 25 it spans -15 to 25, partly off screen.
                        layoutTop = bottom - headerHeight;
                        layoutBottom = bottom;
                        headerView.layout(0, layoutTop, headerWidth, layoutBottom);
                        break;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Set when the event lands on the header; in the pushed state the hit area ends at
        // layoutBottom and so shrinks with the header.
        boolean trackTouchEvent = false;

        // Only a shown header with a click listener takes the touches over it.
        if (headerClickListener != null && headerView.getVisibility() == View.VISIBLE
                && x > 0 && x < headerWidth && y > 0 && y < layoutBottom) {
            trackTouchEvent = true;
        }

        if (!trackTouchEvent) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (headerClickListener != null) {
                    // A click fires on ACTION_UP inside the header; down, move and cancel are
                    // consumed so the list does not scroll under it.
                    headerClickListener.onClick(headerView);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return super.onTouchEvent(ev);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.mellario.appmanager.widget.AppListView#setAdapter(android.widget.ListAdapter)
     */
    @Override
    public final void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // Labels are fetched here, after super has set dataAdapter.
        sectionMap = dataAdapter.getLabels();
        
    }
}
