/*
 * Gesture listener that decides from a ScrollViewPager's touch stream whether a drag is vertical,
 * storing the answer in the pager's shared scrollEnabled flag.
 */
package com.mellario.appmanager.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 
 * 手势滑屏事件
 * 
 */
final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

    final ScrollViewPager pager;

    ScrollGestureListener(ScrollViewPager pager) {
        this.pager = pager;
    }

    /*
     * (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onScroll(android.view.MotionEvent,
     * android.view.MotionEvent, float, float)
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Once a step is more horizontal than vertical the flag stays false, because later steps
        // skip this test until the pager resets it on ACTION_UP. For example, distanceX 12 with
        // distanceY 5 turns it off, while equal distances count as vertical.
        if (pager.scrollEnabled) {
            if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                pager.scrollEnabled = true;
            } else {
                pager.scrollEnabled = false;
            }
        }
        return pager.scrollEnabled;
    }

}
