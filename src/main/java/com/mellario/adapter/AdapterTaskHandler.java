/*
 * Connects a BaseItemAdapter to the ApkScanner task flow. loadInBackground gets the next page from
 * the adapter's loadData, and handleMessage hands control back to the adapter's onPageLoaded,
 * which reads the scanner's result. Once release clears the adapter, each method does nothing or
 * returns null.
 */
package com.mellario.adapter;

import android.os.Message;

import com.mellario.net.NetworkException;
import com.mellario.session.ApkScanner;

/**
 * 适配器任务处理器<br>
 * <br>
 */
final class AdapterTaskHandler<T> extends ApkScanner
{
    
    private BaseItemAdapter<T> adapter;
    
    AdapterTaskHandler(BaseItemAdapter<T> adapter)
    {
        this.adapter = adapter;
    }
    
    @Override
    public final Object loadInBackground() throws NetworkException
    {
        return adapter == null ? null : adapter.loadData();
    }
    
    @Override
    public final Message obtainResultMessage()
    {
        return adapter == null ? null : BaseItemAdapter.createMessage();
    }
    
    @Override
    public final void release()
    {
        // The reference is dropped before the parent release, so a message that arrives later
        // finds no adapter and is ignored.
        adapter = null;
        super.release();
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
        if (adapter != null)
        {
            adapter.onPageLoaded();
        }
    }
    
}
