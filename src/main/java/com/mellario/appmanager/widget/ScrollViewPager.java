/*
 * ScrollView that claims a touch sequence only for vertical drags, leaving horizontal swipes to
 * its children; the direction test lives in ScrollGestureListener via the shared scrollEnabled
 * flag.
 */
package com.mellario.appmanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 
 * 纵横跨滚屏
 * 
 */
public class ScrollViewPager extends ScrollView {

    private GestureDetector gestureDetector = new GestureDetector(new ScrollGestureListener(this));

    boolean scrollEnabled = true;

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Resets before the test so each new gesture starts as scrollable.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            scrollEnabled = true;
        }
        // The && skips the detector whenever ScrollView itself declines to intercept, so the
        // detector only sees the remaining events.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }
}
