/*
 * Footer row of a progress bar, an icon and a hint text, inflated from the footview layout into
 * this LinearLayout and centered with a 50 dp minimum height. AppListView looks up the same three
 * ids inside it to switch between loading and retry.
 */
package com.mellario.appmanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.session.Density;

/**
 * 
 * 加载中视图
 * 
 */
public class LoadingView extends LinearLayout {

    private ProgressBar progressBar;

    private ImageView loadingIcon;

    private TextView hintView;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setMinimumHeight(Density.dip.toPx(50.0F));

        inflate(context, R.layout.footview, this);

        progressBar = (ProgressBar) findViewById(R.id.load_progress);
        hintView = (TextView) findViewById(R.id.hint);
        // The hint ignores clicks, so a tap on it reaches the LoadingView, whose click listener
        // AppListView sets for retry.
        hintView.setClickable(false);
        loadingIcon = (ImageView) findViewById(R.id.loading_icon);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }

}
