/*
 * Holds one download's identity, sizes and status, formats its size and progress, and passes
 * lifecycle events to an optional DownloadTaskListener. getStatus and setStatus lock the instance,
 * while the other fields are plain public fields. Each notify method does nothing when no listener
 * is set.
 */
package com.mellario.task;

import android.text.TextUtils;

import java.text.DecimalFormat;

public final class DownloadTask extends BaseTask {

    protected static final DecimalFormat sizeFormat = new DecimalFormat("######.##");
    public int id;
    public int downloadedBytes;
    public int totalBytes;
    public String versionName;
    public String packageName; // 外部传来的包名
    public String apkPath;
    public String dateText;
    public String downloadUrl;
    public int appSource = -1;
    public int downloadCount;
    public int endTime;
    public byte stars;
    public int versionCode;
    public boolean silent;
    private DownloadTaskListener listener;
    public String appName;
    /**
     * Starts at 1; TaskManager sorts tasks into its waiting and done lists by this value.
     */
    private int status = 1;
    public int retries = 1;

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public void setListener(DownloadTaskListener listener) {
        this.listener = listener;
    }

    public void notifyChanged(boolean progress) {
        if (listener != null) {
            listener.onChanged(this, progress);
        }
    }

    @Override
    public String getFileName() {
        // Without a package name, the URL-based name from BaseTask is used.
        if (TextUtils.isEmpty(this.packageName)) {
            return super.getFileName();
        }
        if (this.cachedName == null) {
            StringBuilder builder;
            // The "HTTP" prefix is left off only when id is -1 and the URL does not begin with
            // "http". Example: package "com.a", version 5 and id 3 give "HTTPcom.a5". Once
            // cachedName is set, it is returned unchanged.
            if (this.id == -1 && !super.isHttp()) {
                builder = new StringBuilder();
            } else {
                builder = new StringBuilder("HTTP");
            }
            if (packageName != null)
                builder.append(packageName);
            builder.append(this.versionCode);
            this.cachedName = builder.toString();
        }
        return this.cachedName;
    }

    /**
     * 取得显示的文件大小
     */
    public String getSizeText() {
        float size = totalBytes / 1024f / 1024f;
        if (size < 1f) {
            // Below 1 MB, the byte count is shifted right by 10, which truncates: 500000 gives
            // "488KB". Larger sizes print at most two decimals, so 5000000 gives "4.77MB" and
            // 2097152 gives "2MB".
            return String.format("%dKB", totalBytes >> 10);
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append(sizeFormat.format(size)).append("MB");
            return buffer.toString();
        }
    }

    // 返回当前的任务的进度
    public int getProgress() {
        // The product is taken in long because downloadedBytes * 100 passes the int range above
        // about 21 MB. Example: 30000000 of 60000000 gives 50, and a zero total gives 0.
        return totalBytes == 0 ? 0 : (int) (((long) downloadedBytes) * 100 / totalBytes);
    }

    // 取得监听器
    public DownloadTaskListener getListener() {
        return listener;
    }

    // 当任务被添加时触发相应的事件
    public void notifyAdded() {
        if (listener != null) {
            listener.onAdded(this);
        }
    }

    // 当任务从列表中删除时触发此事件
    public void notifyRemoved() {
        if (listener != null) {
            listener.onRemoved(this);
        }
    }

    // 当下载完成时触发此事件
    public void notifyFinished() {
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    // 当出现错误时触发此事件
    public void notifyError() {
        if (listener != null) {
            listener.onError(this);
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(id + ":").append(packageName + ":")
                .append(versionCode + ":")
                .append(versionName + ":").append(status);
        return buffer.toString();
    }
}
