/*
 * Pages a ViewPager through one picture per BaseTask, loading bitmaps on demand. instantiateItem
 * inflates a page, attaches a PicViewTag, and captures the pager on first use, registering the
 * adapter as its page-change listener. It then shows the cached bitmap, or a placeholder while
 * ImageLoader fetches the picture. The loader calls back into onMessage, which finds the page
 * whose tag has the loaded position and paints it from ImageCache. Both paths read the shared
 * cache using the task's file name as key.
 */
package com.mellario.appmanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellario.appmanager.R;
import com.mellario.cache.ImageCache;
import com.mellario.net.ImageLoader;
import com.mellario.net.MessageCallback;
import com.mellario.session.AppLogger;
import com.mellario.task.BaseTask;

import java.util.List;

public final class DetailPicAdapter<T extends BaseTask> extends PagerAdapter implements OnPageChangeListener,
        MessageCallback {
    int currentPage = 0;

    List<BaseTask> items;

    Context context;

    int displayMode;

    ViewPager pager;

    protected ImageCache imageCache;

    /**
     * 按需加载图片使用
     */
    protected ImageLoader imageLoader;

    LayoutInflater inflater;

    public DetailPicAdapter(Context context, List<BaseTask> items) {
        this.items = items;
        this.context = context;
        displayMode = 1;
        imageCache = ImageCache.getInstance(context.getApplicationContext());
        imageLoader = new ImageLoader(context);
        // Routes the loader's completion messages to onMessage.
        imageLoader.setCallback(this);
        this.inflater = LayoutInflater.from(this.context.getApplicationContext());
    }

    @Override
    public final void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // arg1 carries the position that instantiateItem passed to loadImage.
                int position = msg.arg1;
                // Before the first instantiateItem the pager is unknown, so such messages are
                // dropped.
                if (pager == null) {
                    return;
                }
                PicViewTag tag;
                int count = pager.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Only attached pages are searched. A page destroyed before its image arrives
                    // is not painted and starts a new load when instantiated again.
                    tag = (PicViewTag) pager.getChildAt(i).getTag();
                    if (tag.position == position) {
                        String key = tag.item.getFileName();
                        // The bitmap is read from the cache rather than from the message. A null
                        // result leaves the placeholder in place.
                        Bitmap bitmap = (Bitmap) imageCache.get(key);
                        if (bitmap != null) {
                            tag.imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                        break;
                    }
                }
                break;
        }

    }

    @Override
    public final void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final float getPageWidth(int position) {
        // A single picture fills the pager. Any other count gives each page half the width, so two
        // show at once; for example, 3 items gives 0.5.
        int count = items.size();
        switch (count) {
            case 1:
                return 1;
        }
        return 0.5f;
    }

    @Override
    public final Object instantiateItem(View container, final int position) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.detail_pic_layout, null);
        PicViewTag tag = new PicViewTag(this);
        tag.position = position;
        tag.item = items.get(position);
        tag.imageView = (ImageView) layout.findViewById(R.id.detail_pic);
        layout.setTag(tag);
        // The pager is taken from the first container only, and later calls add pages to that same
        // pager.
        if (pager == null) {
            pager = (ViewPager) container;
            pager.setOnPageChangeListener(this);
        }
        pager.addView(layout);

        ImageView imageView = tag.imageView;
        Bitmap bitmap = null;
        BaseTask item = items.get(position);
        String key = item.getFileName();
        // A null key skips the cache lookup, so the page falls through to the placeholder and a
        // load request.
        if (key != null) {
            bitmap = (Bitmap) imageCache.get(key);
        } else {
            AppLogger.error("图片key为空" + ":" + position + ":" + item.toString());
        }

        // A recycled bitmap is treated as missing and loaded again.
        if (bitmap == null || bitmap.isRecycled()) {
            imageView.setBackgroundResource(R.drawable.no_image);
            imageLoader.loadImage(position, item);
        } else {
            imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
        return layout;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself as the key, so identity comparison
        // identifies the page.
        return view == object;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        currentPage = position;
    }
}
