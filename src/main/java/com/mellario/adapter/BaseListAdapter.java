/*
 * Adds icon loading for items that are BaseTask objects, with each bitmap cached in ImageCache
 * under the item's file name. applyBackground shows a cached bitmap or a placeholder and, unless
 * the list is flinging, asks the ImageLoader for the image. The loader reports back through
 * onMessage, which repaints the matching row only if it is still on screen. When scrolling stops,
 * refreshVisibleImages repaints or re-requests every visible row. release detaches the loader
 * callback before the base release runs.
 */
package com.mellario.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.mellario.adapter.holder.ItemHolder;
import com.mellario.appmanager.R;
import com.mellario.cache.ImageCache;
import com.mellario.net.ImageLoader;
import com.mellario.net.MessageCallback;
import com.mellario.session.AppLogger;
import com.mellario.task.BaseTask;

import java.util.List;

/**
 * 列表适配器基类
 * <p>
 * 1.提供列表项列表显示图片的能力<br>
 * 2.提供图片缓存的能力<br>
 * </p>
 * <br>
 * 
 */
public abstract class BaseListAdapter<T extends BaseTask> extends BaseItemAdapter<T> implements
        MessageCallback
{
    
    /** 图片缓存(采用单实例模式) **/
    protected ImageCache imageCache;
    
    /** 异步图片加载器 **/
    protected ImageLoader imageRequester;
    
    /**
     * 构造函数。
     * 
     * @param activity 界面
     * @param items 数据项集合
     */
    public BaseListAdapter(Activity activity, List<T> items)
    {
        super(activity, items);
        imageCache = ImageCache.getInstance(activity.getApplicationContext());
        imageRequester = new ImageLoader(activity);
        imageRequester.setCallback(this);
    }
    
    /**
     * 加载指定下标的图片。<br>
     * 
     * @param position 列表项的下标
     * @param task 列表项对应的数据项
     */
    protected final void requestImage(int position, BaseTask task)
    {
        // position is an item index checked against the item count plus the header count; with 10
        // items and 1 header, positions 0 to 10 pass. Nothing is requested before getView has set
        // listView.
        if (this.listView != null && position < items.size() + getHeaderCount())
        {
            imageRequester.loadImage(position, task);
        }
    }
    
    @Override
    public void onMessage(Message msg)
    {
        // Only messages whose what is 0 are handled, and arg1 is read as the item position.
        if (msg.what != 0)
        {
            return;
        }
        
        int position = msg.arg1;
        if (this.listView != null)
        {
            int firstPosition = this.listView.getFirstVisiblePosition();
            int lastPosition = this.listView.getLastVisiblePosition();
            // Rows now out of view are ignored. They get their image from applyBackground when
            // they are bound again. List positions count the header rows too.
            int listPosition = position + getHeaderCount();
            if (listPosition < firstPosition || listPosition > lastPosition)
            {
                return;
            }
            // Child indexes are relative to the first visible row: with firstPosition 12 and
            // listPosition 14, child 2 is used.
            View view = this.listView.getChildAt(listPosition - firstPosition);
            if (view != null)
            {
                ItemHolder holder = (ItemHolder) view.getTag();
                if (holder == null)
                {
                    return;
                }
                Bitmap bitmap = null;
                // The bitmap is looked up for the holder's current item, not for the requested
                // position. A row that has since been rebound to another item therefore shows that
                // item's cached image, if it has one.
                BaseTask app = (BaseTask) holder.item;
                String key = app.getFileName();
                if (key != null)
                {
                    bitmap = (Bitmap) this.imageCache.get(key);
                }
                else
                {
                    AppLogger.log("\u56fe\u7247key\u4e3a\u7a7a:" + position + ":" + app.toString());
                }
                if (bitmap != null)
                {
                    view = getImageView(holder);
                    if (view != null)
                    {
                        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }
            }
        }
    }
    
    protected final void applyBackground(View view, BaseTask task, int position)
    {
        Bitmap bitmap = null;
        String key = task.getFileName();
        if (key != null)
        {
            bitmap = (Bitmap) this.imageCache.get(key);
        }
        else
        {
            AppLogger.log("\u56fe\u7247key\u4e3a\u7a7a:" + position + ":" + task.toString());
        }
        // A recycled bitmap counts as missing, so the placeholder is shown and the image is
        // requested again.
        if (bitmap == null || bitmap.isRecycled())
        {
            // 从其它线程获取图片并缓存
            view.setBackgroundResource(R.drawable.ic_launcher);
            // Requests are skipped while flinging; refreshVisibleImages catches up once the list
            // goes idle.
            if (this.scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
                requestImage(position, task);
            }
        }
        else
        {
            view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }
    
    protected abstract View getImageView(ItemHolder holder);
    
    /**
     * 回收所有资源。
     * 
     * <pre>
     * 1.解除异步图片加载器的回调并释放
     * 2.释放父类资源
     * </pre>
     */
    @Override
    public void release()
    {
        // The callback is detached first, so a load that finishes later cannot reach this adapter.
        if (imageRequester != null)
        {
            imageRequester.setCallback(null);
            imageRequester = null;
        }

        super.release();
    }
    
    public void refreshVisibleImages()
    {
        if ((this.listView == null) || this.getCount() == 0)
        {
            return;
        }
        
        int headerCount = getHeaderCount();
        String key;
        Bitmap bitmap;
        int position;
        // The loop walks only the attached child views. Children with no holder tag or no item are
        // skipped.
        int count = this.listView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View v = this.listView.getChildAt(i);
            ItemHolder holder = (ItemHolder) v.getTag();
            if (holder == null)
            {
                continue;
            }
            bitmap = null;
            BaseTask t = (BaseTask) holder.item;
            if (t == null)
            {
                continue;
            }
            key = t.getFileName();
            if (key != null)
            {
                bitmap = (Bitmap) imageCache.get(t.getFileName());
            }
            else
            {
                AppLogger.log("\u56fe\u7247key\u4e3a\u7a7a:" + holder.position + ":" + t.toString());
            }
            if (bitmap != null)
            {
                v = this.getImageView(holder);
                if (v != null)
                {
                    v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
            else
            {
                // Maps child index to item position: first visible 3, one header and child 2 give
                // 3 + (2 - 1) = 4.
                position = listView.getFirstVisiblePosition() + (i - headerCount);
                requestImage(position, t);
            }
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        super.onScrollStateChanged(view, scrollState);
        // Going idle is when images skipped during a fling get loaded.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            refreshVisibleImages();
        }
    }
    
}
