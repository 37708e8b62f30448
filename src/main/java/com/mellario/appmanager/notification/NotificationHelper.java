/*
 * Posts status-bar notifications for downloads and app updates. A single private instance is added
 * to or removed from DownloadManager's listeners through register and unregister. onMessage takes
 * the DownloadTask from msg.obj and picks a notification by its status. Notifications use task.id
 * as their id, so a later one for the same task replaces the earlier one. The icon view id and the
 * NotificationManager are looked up once and kept in static fields.
 */
package com.mellario.appmanager.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Message;

import com.mellario.appdb.DownloadManager;
import com.mellario.appdb.MessageCallback;
import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.receiver.NotifyReceiver;
import com.mellario.appmanager.util.AppActions;
import com.mellario.cache.ImageCache;
import com.mellario.task.DownloadTask;

import java.lang.reflect.Field;

public final class NotificationHelper implements MessageCallback {
	private static final NotificationHelper instance = new NotificationHelper();

	private NotificationHelper() {
	}

	public final static void register() {
		DownloadManager.addListener(instance);
	}

	/**
	 * -1 means the reflective lookup has not run yet; once set, the value is reused for every
	 * later notification.
	 */
	private static int iconResId = -1;

	/**
	 * Posts the update prompt under the task's id, so repeated calls replace one notification
	 * rather than stacking.
	 */
	public static void showUpdateNotification(final DownloadTask task) {
		final Resources resources = AppManagerApplication.instance.getResources();
		final Notification notification = new Notification();
		// The notification clears when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.icon_small;
		notification.setLatestEventInfo(AppManagerApplication.instance, resources.getString(R.string.update_msg),
				resources.getString(R.string.update_text), NotifyReceiver.createClickIntent(AppManagerApplication.instance, task));
		getNotificationManager().notify(task.id, notification);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void showDownloadNotification(final DownloadTask task, final int notifyId, final String text) {
		final Notification notification = new Notification();
		notification.when = System.currentTimeMillis();
		// Ticker text is the brace-stripped app name followed directly by the status text.
		notification.tickerText = new StringBuilder(String.valueOf(AppActions.stripBraces(task.appName))).append(text).toString();

        // Notifications for other apps get their cached icon drawn into the layout; this app's own
        // package uses the plain app icon and skips the reflection.
        if (!task.packageName.equals(AppManagerApplication.packageName))
        {
            notification.icon = R.drawable.download_nav_normal;
            notification.setLatestEventInfo(AppManagerApplication.instance, AppActions.stripBraces(task.appName), text,
                    NotifyReceiver.createClickIntent(AppManagerApplication.instance, task));

            try
            {
                // id of the icon view in the system notification layout
                if (iconResId == -1) {
                    Class<android.R.id> c = (Class<android.R.id>) Class.forName("com.android.internal.R$id");
                    Field f = c.getField("icon");
                    iconResId = (Integer)f.get(null);
                }

                Bitmap bitmap;
                // The bitmap comes from ImageCache keyed by the task's file name; when none is
                // cached, the launcher icon is shown instead.
                bitmap = (Bitmap) ImageCache.getInstance(AppManagerApplication.instance).get(task.getFileName());
                if (bitmap != null)
                {
                    notification.contentView.setImageViewBitmap(iconResId, bitmap);
                }
                else
                {
                    notification.contentView.setImageViewResource(iconResId, R.drawable.ic_launcher);
                }
            } catch (Exception e)
            {
                iconResId = R.drawable.download_nav_normal;
            }
        }
        else
        {
            notification.icon = R.drawable.icon;
            notification.setLatestEventInfo(AppManagerApplication.instance, AppActions.stripBraces(task.appName), text,
                    NotifyReceiver.createClickIntent(AppManagerApplication.instance, task));
        }
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		getNotificationManager().notify(notifyId, notification);

		// A task at status 4 is handed to the installer right after its notification is posted.
		if (task.getStatus() == 4) {
			AppActions.install(AppManagerApplication.instance, task);
		}
	}

	public final static void unregister() {
		DownloadManager.removeListener(instance);
	}

	private static NotificationManager notificationManager;

	private static NotificationManager getNotificationManager() {
		// Fetched from the application context on first use and cached for later calls.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) AppManagerApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		return notificationManager;
	}

	@Override
	public final void onMessage(Message msg) {
		final DownloadTask task = (DownloadTask) msg.obj;

		switch (task.getStatus()) {
		case -1:
			// The progress notification is shown only for this app's own package; other tasks at
			// -1 post nothing.
			if (task.packageName.equals(AppManagerApplication.instance.getApplicationInfo().packageName)) {
				Notification notification = new Notification();
				notification.when = System.currentTimeMillis();
				Resources resources = AppManagerApplication.instance.getResources();
				notification.tickerText = resources.getString(R.string.update_ing);
				notification.icon = R.drawable.icon_small;
				// Progress gets a percent sign appended, e.g. 42 becomes 42%, and is placed into
				// the update_ing_progress text.
				String str = resources.getString(R.string.update_ing_progress, (new StringBuilder(String.valueOf(task.getProgress()))).append("%").toString());
				notification.setLatestEventInfo(AppManagerApplication.instance, resources.getString(R.string.update_ing), str, NotifyReceiver.createClickIntent(AppManagerApplication.instance, task));
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				getNotificationManager().notify(task.id, notification);
			}
			break;
		case 3:
			showDownloadNotification(task, task.id, "下载失败，点击重试");
			break;
		case 4:
			showDownloadNotification(task, task.id, "下载成功，点击安装");
			break;
		// Statuses 0, 1, 2 and any other value post nothing.
		case 0:
		case 1:
		case 2:
		default:
			break;
		}
	}
}
