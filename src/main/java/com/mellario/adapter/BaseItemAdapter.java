/*
 * Base list adapter that keeps a list of items, hides those that accept rejects, and pages in more
 * data as the user nears the end. getView builds or reuses a row through createHolder,
 * createItemView, initHolder and bindHolder. When hasMore is true and the row is within five of
 * the last, getView calls loadMore, which runs the AdapterTaskHandler through AnalyticsTracker;
 * the page comes back through onPageLoaded and addItems. Scroll callbacks record the list state
 * for subclasses, and release tears down the task handler and drops the context.
 */
package com.mellario.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mellario.adapter.holder.ItemHolder;
import com.mellario.thread.AnalyticsTracker;
import com.mellario.net.NetworkException;
import com.mellario.receiver.PackageListener;
import com.mellario.session.ApkScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义列表适配器<br>
 * <br>
 */
@SuppressLint("UseSparseArrays")
public abstract class BaseItemAdapter<T> extends BaseAdapter implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
        PackageListener
{
    
    /** 上下文 **/
    protected Context context;
    
    /** 数据项集合 **/
    protected List<T> items;
    
    /** 被过滤数据项的集合(key:数据项的原始下标，value:数据项) **/
    protected Map<Integer, T> filteredItems = new HashMap<Integer, T>(100);
    
    /** 数据任务处理器 **/
    protected ApkScanner taskHandler = new AdapterTaskHandler<T>(this);
    
    /**
     * Set from the parent of each getView call, so it stays null until the first row is built.
     */
    protected AbsListView listView;
    
    /** 数据项总数 **/
    protected int totalCount;
    
    /** 布局填充器实例 **/
    protected LayoutInflater inflater;
    
    /**
     * Caches the list type: 0 not yet checked, 1 a ListView whose header count is read, 2 any
     * other list, which counts no headers.
     */
    private int headerState = 0;
    
    /**
     * Exposed through getLabels; this class itself neither fills nor reads it.
     */
    protected HashMap<Integer, String> labels = new HashMap<Integer, String>(25);
    
    /** 列表控件滚动状态(0:停止滚动;1:触摸滚动;2:正在滚动) **/
    protected int scrollState;
    
    /** 界面上可见项的个数 **/
    protected int visibleItemCount;

    /** 界面上最前面的下标 **/
    protected int firstVisibleItem;
    
    /**
     * 构造函数。
     * 
     * @param activity 界面
     * @param items 数据项集合
     */
    public BaseItemAdapter(Activity activity, List<T> items)
    {
        super();
        this.context = activity;
        // Filtering works on the caller's list in place. For example, items [a, b, c] with b
        // rejected leaves filteredItems as {1: b} and the list as [a, c].
        if (items != null)
        {
            int iCount = items.size();
            for (int i = 0; i < iCount; i++)
            {
                T t = items.get(i);
                if (!accept(t))
                {
                    filteredItems.put(i, t);
                }
            }
            // Removal waits until the scan ends, so the recorded indexes are the original ones and
            // the indexed loop is not shifted. Each removal is by value and takes the first equal
            // element.
            for (T t : filteredItems.values())
            {
                items.remove(t);
            }
            this.items = items;
        }
        else
        {
            this.items = new ArrayList<T>(25);
        }
        this.scrollState = 0;
        this.inflater = LayoutInflater.from(activity.getApplicationContext());
    }
    
    @SuppressWarnings("unchecked")
    protected final void onPageLoaded()
    {
        // A page with items is added and the handler made ready for the next one; an empty page
        // leaves it done, so loading stops.
        Collection<? extends T> result = (Collection<? extends T>) taskHandler.result;
        if (result != null && !result.isEmpty())
        {
            taskHandler.clearResults();
            addItems(result);
        }
    }
    
    /**
     * Returns null, so AdapterTaskHandler.obtainResultMessage also yields null.
     */
    protected static Message createMessage()
    {
        return null;
    }
    
    public abstract View createItemView(int position, ItemHolder holder);
    
    /**
     * 集合中增加数据项。
     */
    public final void addItems(Collection<? extends T> items)
    {
        // Added items go straight into the list without passing accept. A single
        // notifyDataSetChanged then refreshes the view once for the whole page.
        for (T t : items)
        {
            this.items.add(t);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 判断数据项是否保留在列表中，返回false的数据项被过滤
     */
    protected boolean accept(Object object)
    {
        // Keeps every item by default. Only the constructor calls it, so items added later through
        // addItems or paging are never filtered.
        return true;
    }
    
    /**
     * Supplies a page to AdapterTaskHandler.loadInBackground. onPageLoaded reads
     * taskHandler.result as a Collection of T, so an override should return such a collection. The
     * default returns null, which adds nothing.
     */
    protected Object loadData() throws NetworkException
    {
        return null;
    }
    
    protected abstract void bindHolder(ItemHolder holder);
    
    /**
     * 删除列表项
     * 
     * @param item
     */
    public final void removeItem(T item)
    {
        if (this.items != null)
        {
            // Only the first equal element is removed, and filteredItems is left unchanged.
            this.items.remove(item);
            notifyDataSetChanged();
        }
    }
    
    /**
     * 加载更多<br>
     * 给{@link #taskHandler}发出加载更多数据命令<br>
     */
    public final void loadMore()
    {
        // This guard means that repeated getView calls near the end start at most one load at a
        // time, and none after the handler reports it is finished.
        if (taskHandler.isRunning() || taskHandler.isFinished())
        {
            return;
        }
        // Counts shown and filtered items together; for example, 20 shown and 3 filtered gives 23.
        // This class only writes the value.
        totalCount = this.items.size() + this.filteredItems.size();
        
        AnalyticsTracker.execute(taskHandler);
    }
    
    protected final int getHeaderCount()
    {
        // The type check runs once. If listView is still null at that point, state 2 is cached and
        // the header count stays 0 from then on.
        if (headerState == 0)
        {
            headerState = listView instanceof ListView ? 1 : 2;
        }
        return headerState == 1 ? ((ListView) listView).getHeaderViewsCount() : 0;
    }
    
    /**
     * 获得列表项数据
     * 
     * @return List&lt;{@link T}&gt;
     */
    public final List<T> getItems()
    {
        return items;
    }
    
    /**
     * 清空列表项数据<br>
     */
    public final void clearItems()
    {
        this.items.clear();
        notifyDataSetChanged();
    }
    
    /**
     * 获取数据项个数
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        return this.items == null ? 0 : this.items.size();
    }
    
    /**
     * 获取指定下标的数据项
     * 
     * @param position 数据项下标
     * @return Object 项类型
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public T getItem(int position)
    {
        return this.items == null ? null : this.items.get(position);
    }
    
    /**
     * 获取指定下标的数据项的ID，这里默认项ID同下标<br>
     * 
     * @param position 数据项下标
     * @return long 项ID
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, so an item's id changes when items before it are added or removed.
        return position;
    }
    
    /**
     * 获取指定下标数据项的View。
     * 
     * @param position 数据下标
     * @param convertView 返回已被使用过的{@link View}
     * @param parent 列表控件
     * @return View 返回需要显示的向{@link View}
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // 获取可显示的项对应的View
        listView = (AbsListView) parent;

        ItemHolder holder;
        // A recycled convertView already carries its holder as its tag. Only new views go through
        // createHolder, createItemView and initHolder.
        if (convertView == null)
        {
            holder = createHolder();
            convertView = createItemView(position, holder);
            convertView.setTag(holder);
            initHolder(holder);
        }
        else
        {
            holder = (ItemHolder) convertView.getTag();
        }
        // Position and item are set again on every bind, because a recycled holder may have
        // belonged to another row.
        holder.position = position;
        holder.item = this.items.get(position);
        
        // 对View的绑定数据
        bindHolder(holder);
        // 判断是否需要加载更多
        int count = getCount();
        // Example: with 30 items, binding position 25 or any later position (25 + 5 >= 30) calls
        // loadMore when hasMore is true. After release, the null check stops any further loads.
        if (hasMore()
                && taskHandler != null
                && (holder.position + 5 >= count))
        {
            loadMore();
        }
        
        return convertView;
    }

    protected void initHolder(ItemHolder holder)
    {
    }

    protected boolean hasMore()
    {
        return false;
    }
    
    protected abstract ItemHolder createHolder();
    
    public final ApkScanner getTaskHandler()
    {
        return this.taskHandler;
    }
    
    public void release()
    {
        // 释放后续任务处理器
        if (taskHandler != null)
        {
            // After this, getTaskHandler returns null.
            taskHandler.release();
            taskHandler = null;
        }

        // 释放上下文
        context = null;
    }
    
    public final HashMap<Integer, String> getLabels()
    {
        return this.labels;
    }
    
    /**
     * Empty default handlers; subclasses override the ones they need.
     */
    @Override
    public void onClick(View v)
    {
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        return false;
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        // Values are only stored here; subclasses read them, together with scrollState.
        this.visibleItemCount = visibleItemCount;
        this.firstVisibleItem = firstVisibleItem;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        this.scrollState = scrollState;
    }
    
    @Override
    public void onPackageAdded(String packageName, int versionCode)
    {
    }
    
    @Override
    public void onPackageRemoved(String packageName, int versionCode, int newVersionCode)
    {
    }
    
}
