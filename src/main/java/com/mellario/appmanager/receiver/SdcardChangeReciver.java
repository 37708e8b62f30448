/*
 * Reacts to storage mount changes by switching the image and byte caches on or off and telling one
 * static SdcardStateListener. On package removal it sends a broadcast if the removed package
 * equals installingPackageName. onSystemAction and onPackageRemoved override hooks of
 * PackageReciver. Both static fields are shared by all instances and are set from outside this
 * class.
 */
package com.mellario.appmanager.receiver;

import android.content.Context;
import android.content.Intent;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.cache.ByteCache;
import com.mellario.cache.ImageCache;
import com.mellario.receiver.PackageReciver;
import com.mellario.session.Constants;

/**
 * 
 * SDCard监控广播接收器
 * 
 */
public class SdcardChangeReciver extends PackageReciver {

    public static SdcardStateListener listener;

    public static String installingPackageName;

    private static boolean isMounted = true;

    /**
     * Synchronized on the class, so concurrent calls cannot interleave the flag write and the
     * listener call; the listener runs on the calling thread.
     */
    private static synchronized void setMounted(boolean mounted) {
        isMounted = mounted;
        if (listener != null) {
            listener.onStateChanged(mounted);
        }
    }

    @Override
    protected final void onSystemAction(Context context, String action) {
        // Any of these five removal-style actions counts as unmounted; actions other than these
        // and MEDIA_MOUNTED are ignored.
        if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_REMOVED)
                || action.equals(Intent.ACTION_MEDIA_SHARED) || action.equals(Intent.ACTION_MEDIA_EJECT)
                || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            ImageCache.setEnabled(context, false);
            ByteCache.setEnabled(context, false);
            setMounted(false);
        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            ImageCache.setEnabled(context, true);
            ByteCache.setEnabled(context, true);
            setMounted(true);
        }
    }

    @Override
    public final void onPackageRemoved(String packageName, int versionCode, int newVersionCode) {
        super.onPackageRemoved(packageName, versionCode, newVersionCode);

        // Calling equals on packageName means a null installingPackageName never matches.
        if (packageName.equals(SdcardChangeReciver.installingPackageName)) {
            Intent intent = new Intent("com.android.systemplus.traffic");

            // 卸载包名
            intent.putExtra("plus_package_name", packageName);

            intent.putExtra("clientType", 5);

            // 渠道ID
            intent.putExtra("channelId", Constants.channelId);
            AppManagerApplication.instance.sendBroadcast(intent);
        }
    }
}
