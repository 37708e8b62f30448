/*
 * Process-wide setup, run when the application starts. onCreate sets static flags for the HTTP and
 * download helpers and stores the main thread id and this context in static fields. It then
 * initialises Constants from the mellario_a asset and keeps the network state current. Next it
 * requests a session id with this class as the callback, reads the app's version, listens for
 * package installs and removals, and starts the asset APK copy when storage reports free space. A
 * non-empty session id then hands a DataReporter to AnalyticsTracker.
 */
package com.mellario.appmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.mellario.thread.AnalyticsTracker;
import com.mellario.appmanager.notification.NotificationHelper;
import com.mellario.appmanager.report.DataReporter;
import com.mellario.net.HttpUtils;
import com.mellario.receiver.ConnectivityReciver;
import com.mellario.session.AppLogger;
import com.mellario.session.Constants;
import com.mellario.session.DownloadConfig;
import com.mellario.session.SessionIdCallback;
import com.mellario.session.SessionIdLoader;

import java.io.InputStream;

public class AppManagerApplication extends Application implements SessionIdCallback {

    public static Context instance;
    public static long mainThreadId;
    public static String packageName;
    public static int versionCode;
    public static int appId;
    public static int searchBid;

    public AppManagerApplication() {
        super();
    }

    /**
     * Returns the whole asset as UTF-8 text, or null when the asset is empty, missing or
     * unreadable. The buffer is sized by available() and filled by a single read call.
     */
    private static String readMellarioAsset(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("mellario_a");
            if (inputStream.available() == 0) {
                return null;
            }
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            return new String(buffer, "utf-8");
        } catch (Exception e) {
            return null;
        } finally {
            AppLogger.closeQuietly(inputStream);
        }
    }

    @Override
    public final void onSessionIdReceived(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            AnalyticsTracker.track(DataReporter.newInstance());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HttpUtils.useDomain = true;
        DownloadConfig.directDownload = true;

        mainThreadId = Thread.currentThread().getId();
        // Set early because ApkCopyThread reads assets through this static field.
        instance = this;

        // 初始化后续业务。
        DownloadConfig.subDir = "sky-mpt-plus";

        Constants.init(this, readMellarioAsset(this));

        // Requests fail with 101 until the network state is known: it is read now and kept
        // current by ConnectivityReciver.
        HttpUtils.updateNetworkState(this);
        registerReceiver(new ConnectivityReciver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        SessionIdLoader.requestSessionId((short) 18, this);

        packageName = getPackageName();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            // versionCode stays 0 if the package lookup fails.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(new PackageChangeReceiver(), filter);

        NotificationHelper.register();

        // ApkCopyThread checks each file's size with hasFreeSpace again before writing it.
        if (AppLogger.hasFreeSpace(0L)) {
            new ApkCopyThread(this).start();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        NotificationHelper.unregister();
    }

}
