/*
 * GridView that measures to the full height of all its rows instead of a bounded, scrolling
 * height.
 */
package com.mellario.appmanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 
 * 自定强制布局GridView
 * 
 */
public class MandatoryGridView extends GridView {

    public MandatoryGridView(Context context) {
        super(context);

    }

    public MandatoryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MandatoryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.GridView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replacing the height spec with a very large AT_MOST bound lets GridView measure every
        // row, whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
    }

}
