/*
 * Hosts one BasePage, built by the subclass's createPage, whose content view becomes the
 * activity's layout in onCreate. Clicks, list item clicks and lifecycle calls (pause, resume,
 * destroy, save and restore state) are forwarded to that page. Subclasses supply the page and the
 * dialog callbacks. pendingData holds the object a dialog acts on between showing the dialog and
 * handling its click. When LogoTab.tabs is null or empty, any activity other than MainActivity
 * finishes in onCreate before a page exists, so each forward checks page for null.
 */
package com.mellario.appmanager.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.activity.listing.BasePage;
import com.mellario.appmanager.activity.listing.LogoTab;
import com.mellario.appmanager.widget.DialogListener;

public class BaseActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        DialogListener {

    /**
     * 数据
     */
    protected BasePage      page;

    /**
     * 是否已经onResume
     */
    protected boolean       resumed;
    /**
     * 是否已经onDestroy
     */
    public boolean          destroyed;

    protected LayoutInflater inflater;

    public Object           pendingData;

    /**
     * 根据传入的页面来展示
     */
    protected BasePage createPage() {
        // The default returns null, so onCreate sets a null content view; subclasses return their
        // own page here.
        return null;
    }

    /**
     * dismissDialog throws if this id was never shown, and the catch swallows it; removeDialog
     * then drops the cached dialog, so the next showDialog runs onCreateDialog again with fresh
     * data.
     */
    public final void dismissDialogSafely(int dialogID) {
        try {
            dismissDialog(dialogID);
            removeDialog(dialogID);
        } catch (final Exception ignore) {
        }
    }

    /**
     * 调用showDialog显示给定的Dialog，同时缓存传入的data
     */
    public final void showDialogWith(Object pendingData) {
        this.pendingData = pendingData;
        // Always uses id 1; each subclass's onCreateDialog decides what dialog 1 is and reads
        // pendingData from there.
        showDialog(1);
    }

    @Override
    public boolean onDialogKey(int dialogId, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onDialogClick(int dialogId, View clicked) {
        return false;
    }

    /**
     * 判断是否需要Finish
     */
    protected boolean finishIfNothingToShow() {
        // Example: with no tabs, a DetailActivity finishes and returns true, so onCreate skips
        // page creation; MainActivity stays open, and LogoActivity overrides this check to return
        // false.
        if (LogoTab.tabs == null || LogoTab.tabs.size() == 0) {
            if (!(BaseActivity.this instanceof MainActivity)) {
                BaseActivity.this.finish();
                return true;
            }
        }
        return false;
    }

    /**
     * 处理返回键
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (page != null) {
            page.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!finishIfNothingToShow()) {
            inflater = LayoutInflater.from(AppManagerApplication.instance);
            page = createPage();
            // createTabContent(null) builds the page's root view, which fills the whole window.
            setContentView(page != null ? page.createTabContent(null) : null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; onResume sets it back to false.
        destroyed = true;
        if (page != null) {
            page.onDestroy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (page != null) {
            page.onItemClick(parent, v, position, id);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackPressed and consumed, so overrides such as MainActivity's
        // double-press exit also handle the hardware key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (page != null) {
            page.onPause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (page != null) {
            // Pairs with onSaveInstanceState below: the page preloads when state is saved and
            // unloads when it is restored.
            page.unload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        destroyed = false;
        if (page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (page != null) {
            page.preload();
        }
    }
}
