/*
 * Connects the ApkScanner background task to one AsyncPage: the work runs page.loadData, and
 * results come back through handleMessage to the page's dispatcher. cancel drops the page, after
 * which every hook returns null or does nothing.
 */
package com.mellario.appmanager.activity.listing;

import android.os.Message;

import com.mellario.net.NetworkException;
import com.mellario.session.ApkScanner;

/**
 * Background task, which will be executed in background thread.
 */
final class PageTask extends ApkScanner {

    private AsyncPage page;

    PageTask(AsyncPage page) {
        this.page = page;
    }

    @Override
    public final Object doInBackground() throws NetworkException {
        return page == null ? null : page.loadData();
    }

    @Override
    public final Message createMessage() {
        return page == null ? null : AsyncPage.createMessage();
    }

    @Override
    public final void cancel() {
        page = null;
        super.cancel();
    }

    @Override
    public final void handleMessage(Message msg) {
        if (page != null) {
            page.dispatchMessage(msg);
        }
    }
}
