package com.mellario.appmanager.activity.listing;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.net.NetworkException;
import com.mellario.session.ApkScanner;
import com.mellario.thread.AnalyticsTracker;

/**
 * A page that loads its data in a background task and then shows the data,
 * an empty view or an error view.
 */
public abstract class AsyncPage extends BasePage {

    /**
     * Always returns null here, so PageTask.createMessage yields null whether or not the page is
     * still attached.
     */
    protected static Message createMessage() {
        return null;
    }

    public AsyncPage(BaseActivity activity) {
        super(activity);
    }

    /** Realize this method to load business data */
    protected Object loadData() throws NetworkException {
        return null;
    }

    /** Realize this method to show business data in your view ! */
    protected abstract void showData(Object data);

    protected abstract void showEmpty();

    protected abstract void showError();

    /** Show empty view. */
    protected final View createEmptyView(String msg) {
        View view = inflater.inflate(R.layout.empty, null);
        view.setId(R.layout.empty);
        if (!TextUtils.isEmpty(msg)) {
            ((TextView) view.findViewById(R.id.empty_view)).setText(msg);
        }
        return view;
    }

    /** Show loading view */
    protected final ViewGroup createLoadingView() {
        ViewGroup loading = (ViewGroup) inflater.inflate(R.layout.dialog_tran,
                null, false);
        ImageView imageView = (ImageView) loading
                .findViewById(R.id.dialog_tran_image);
        loading.setId(R.layout.dialog_tran);

        // The handler runs on the main looper because it touches the ImageView; the 50 ms delay
        // starts the animation after the loading view has been returned and attached.
        LoadingHandler handler = new LoadingHandler(this, Looper
                .getMainLooper(), imageView);
        // 随延时50ms 给用户loading提示动画
        handler.sendEmptyMessageDelayed(0, 50);
        return loading;
    }

    /** Show error view */
    protected View createErrorView() {
        View view = inflater.inflate(R.layout.error, null);
        view.setId(R.layout.error);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * The default message handler, you maybe need override this method !
     */
    protected void dispatchMessage(Message msg) {
        // Only the message whose what is Integer.MAX_VALUE is handled, and nothing happens once
        // onDestroy has cleared task.
        if (msg.what == Integer.MAX_VALUE && task != null) {
            switch (task.getState()) {
                // States 0 and 2 both show the result: a null result shows the empty view, any
                // other result goes to showData.
                case 0:
                case 2:
                    if (task.result == null) {
                        showEmpty();
                    } else {
                        showData(task.result);
                    }
                    break;
                case 3:
                    showError();
                    break;
                // Any state other than 0, 2 or 3 shows the error view as well.
                default:
                    showError();
                    break;
            }
        }
    }

    /** You can use this method to STARTUP load business data ! */
    public final boolean startLoading() {
        // Starts the task at most once: a running or finished task is not resubmitted, and false
        // is returned.
        if (!task.isRunning() && !task.isDone()) {
            // 提交异步任务
            AnalyticsTracker.execute(task);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancelling detaches the page from PageTask, so a late result is never delivered to this
        // page.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Called last, because the base class clears activity, which subclasses may still use
        // while cleaning up.
        super.onDestroy();
    }

    /**
     * Created with the page itself; it is null only after onDestroy, so startLoading must not be
     * called after that.
     */
    protected ApkScanner task = new PageTask(this);
}
