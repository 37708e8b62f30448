/*
 * Static helpers for app actions: install resets the task's listener status, reports the install
 * and hands the APK to the system package installer. openDetail opens the detail screen for any
 * package except this app's own. stripBraces drops curly braces. createShortcut asks the launcher
 * for a home-screen shortcut once and records that in shared preferences.
 */
package com.mellario.appmanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.DetailActivity;
import com.mellario.appmanager.report.DataReporter;
import com.mellario.appmanager.receiver.SdcardChangeReciver;
import com.mellario.appmanager.widget.ToastHelper;
import com.mellario.session.AppLogger;
import com.mellario.task.DownloadTask;

import java.io.File;

public final class AppActions extends AppLogger {

    /**
     * Launches the system package installer for the file path kept in apkPath.
     */
    public static void install(Context context, final DownloadTask taskinfo) {
        // Records the package being installed in a static field of the storage receiver before the
        // installer opens.
        SdcardChangeReciver.installingPackageName = taskinfo.packageName;
        com.mellario.appmanager.model.DownloadTask extra = (com.mellario.appmanager.model.DownloadTask) taskinfo.getListener();
        
        // A missing listener gets a throwaway listener so the status write below never hits null;
        // that new object is not attached to the task.
        if (null == extra) {
            extra = new com.mellario.appmanager.model.DownloadTask();
        }
        
        extra.status = 0;
        DataReporter.reportInstall(taskinfo);
        String filepath = taskinfo.apkPath;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a context that is not an Activity, which would
        // otherwise throw.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void openDetail(final Activity activity, final DownloadTask packageTask) {
        if (null != packageTask) {
            // For this app's own package a toast is shown instead of the detail screen.
            if(packageTask.packageName.equals(AppManagerApplication.instance.getApplicationInfo().packageName)) {
                ToastHelper.show("暂无详情记录");
            } else {
                Intent intent = new Intent();
                // The "info_key" extra is a two-item string array of package name and version code
                // as text, e.g. {"a.b", "12"}.
                intent.putExtra("info_key", new String[] {packageTask.packageName, Integer.toString(packageTask.versionCode)});
                intent.setClass(activity, DetailActivity.class);
                activity.startActivity(intent);
            }
        }
    }

    public static String stripBraces(String text) {
        // Removes every brace wherever it appears, e.g. "{a{b}}" becomes "ab"; a null text throws.
        return text.replace("{", "").replace("}", "");
    }

    public static void createShortcut(Context context, Class<?> cls) {
        SharedPreferences install_sp = AppManagerApplication.instance.getSharedPreferences("INSTALL", 0);
        boolean isAsk = install_sp.getBoolean("short_ask", false);
        // Once "short_ask" is true in the INSTALL preferences no further shortcut request is sent,
        // whatever the launcher did with the first one.
        if (!isAsk) {
            Intent shortcut = new Intent(
                     "com.android.launcher.action.INSTALL_SHORTCUT");
             Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
                     .fromContext(context, R.drawable.icon);
             Intent intent2 = new Intent(context, cls);
             intent2.setAction(Intent.ACTION_MAIN);
             intent2.addCategory(Intent.CATEGORY_LAUNCHER);

             shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                     context.getString(R.string.app_name));
             shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
             // 是否允许重复创建
             shortcut.putExtra("duplicate", false);
             // 快捷方式对应的动作
             shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
             context.sendBroadcast(shortcut);

             SharedPreferences.Editor editor = install_sp.edit();
             editor.putBoolean("short_ask", true);
             // commit writes the flag synchronously before returning.
             editor.commit();
        }
    }
}
