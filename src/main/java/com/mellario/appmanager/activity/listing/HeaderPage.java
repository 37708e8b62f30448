/*
 * Builds a header with icon, search, title, app name and download-manage controls above a content
 * area, then lets subclasses fill that area through setupContent. createTabContent wires the three
 * buttons' clicks to this page and must run before the fluent setters, which write to the view
 * fields it assigns.
 */
package com.mellario.appmanager.activity.listing;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;

/** This is header page, may be show on the top of screen */
public class HeaderPage extends AsyncPage {

    public HeaderPage(BaseActivity activity) {
        super(activity);
    }

    protected void setupContent(ViewGroup layout) {
    }

    @Override
    public final View createTabContent(String tag) {
        View rootLayout = inflater.inflate(R.layout.main_head, null);

        // The root and both buttons carry this page as their tag, so code holding only one of
        // those views can reach the page.
        rootLayout.setTag(this);
        contentLayout = (ViewGroup) rootLayout.findViewById(R.id.main_content);
        
        iconButton = (ImageView) rootLayout.findViewById(R.id.icon);
        iconButton.setOnClickListener(this);
        iconButton.setTag(this);

        searchButton = (ImageView) rootLayout.findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        searchButton.setTag(this);

        titleView = (TextView) rootLayout.findViewById(R.id.title);
        appNameView = (TextView) rootLayout.findViewById(R.id.icon_appname);

        downloadButton = (ImageView) rootLayout
                .findViewById(R.id.download_manage);
        downloadButton.setOnClickListener(this);

        // Called last, once every header field is set, so subclasses may use the setters inside
        // setupContent.
        setupContent(contentLayout);
        return rootLayout;
    }

    @Override
    protected void showEmpty() {
    }

    @Override
    protected void showError() {
    }

    @Override
    protected void showData(Object data) {
    }

    public final HeaderPage setTitle(String title) {
        iconButton.setImageResource(R.drawable.back_selector);
        // An empty or null title keeps the layout's text; the icon still becomes a back image and
        // search is still hidden.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        searchButton.setVisibility(View.GONE);
        return this;
    }

    public final HeaderPage hideAppName() {
        appNameView.setVisibility(View.GONE);
        return this;
    }

    public final HeaderPage hideDownloadButton() {
        downloadButton.setVisibility(View.GONE);
        return this;
    }

    public ViewGroup contentLayout;
    public ImageView iconButton;
    public ImageView searchButton;
    public ImageView downloadButton;
    public TextView titleView;
    public TextView appNameView;
}
