/*
 * Serializable base for tasks that holds a URL and derives a cached file name from it.
 */
package com.mellario.task;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class BaseTask implements Serializable {

    public String label;
    public String localPath;
    public int imageLoadState = 0;

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public boolean enabled;
    private String url;


    protected String cachedName;

    public final void setUrl(String url) {
        this.url = url;
    }

    public final boolean isHttp() {
        // Any URL that begins with "http" counts, "https" included; a null or empty URL gives
        // false.
        return TextUtils.isEmpty(this.url) ? false : this.url.startsWith("http");
    }

    public final String getUrl() {
        return this.url;
    }

    public String getFileName() {
        if (TextUtils.isEmpty(this.cachedName)) {
            String tmp = getUrl();
            if (!TextUtils.isEmpty(tmp)) {
                tmp = tmp.replaceAll("[.:/,%?&= ]", "+").replaceAll("[+]+", "+");
            }
            this.cachedName = tmp;
        }
        return this.cachedName;
    }

}
