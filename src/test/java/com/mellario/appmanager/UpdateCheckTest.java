package com.mellario.appmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.update.UpdateChecker;
import com.mellario.net.HttpUtils;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.ServerSocket;

/**
 * The update check of this app: the stand-in's catalog holds it at version code 2, the manifest
 * says 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends StoreTest {

    private static final String SELF = "com.mellario.appmanager";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notices = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void newerVersionIsOfferedAndTheTapDownloadsIt() throws Exception {
        Robolectric.buildActivity(LogoActivity.class).setup();
        runUntil("the update notice", () -> notices.size() > 0);
        // The notice is posted under id 111, the same id the download task carries below.
        Notification notice = notices.getNotification(111);
        assertEquals(app.getString(R.string.update_msg), shadowOf(notice).getContentTitle());

        // send() fires the notice's pending intent as a tap would.
        notice.contentIntent.send();
        runUntil("the download of the update", () -> TaskManager.getInstance().getTaskByName(SELF) != null);
        final DownloadTask update = TaskManager.getInstance().getTaskByName(SELF);
        assertEquals(111, update.id);
        assertEquals(2, update.versionCode);

        // Ends like any download, then is deleted as the downloads screen does.
        runUntil("the download to end", () -> update.getStatus() == 3 || update.getStatus() == 4);
        update.setStatus(8);
        DownloadManager.startTask(app, update);
        // Lets the main-looper work of the deletion run before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noOfferWhenNoNewerVersionOrNoCheckIsDue() throws Exception {
        // These are static and outlive this test, so the finally block restores them even if an
        // assertion fails.
        int own = AppManagerApplication.versionCode;
        int port = HttpUtils.marketPort;
        try {
            // The server holds version 2: the same or a newer app gets nothing.
            AppManagerApplication.versionCode = 2;
            check(true);
            AppManagerApplication.versionCode = 3;
            check(true);
            AppManagerApplication.versionCode = own;
            // The market cannot be reached.
            ServerSocket closed = new ServerSocket(0);
            HttpUtils.marketPort = closed.getLocalPort();
            closed.close();
            check(true);
            HttpUtils.marketPort = port;
            // Within 24 h of the last check, and no download of this app (an earlier one may be
            // listed): no check at all.
            TaskManager.getInstance().removeTaskByName(SELF);
            // The version and port are back to normal here, which the first test shows yields a
            // notice. A count of 0 therefore proves no check ran.
            check(false);
        } finally {
            AppManagerApplication.versionCode = own;
            HttpUtils.marketPort = port;
        }
    }

    /** Runs the check as LogoActivity does, due (no check in the last 24 h) or not. */
    private void check(boolean due) {
        // A time of 0 puts the last check far more than 24 h back, and the current time puts it at
        // just now. commit writes synchronously, so run() reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("checkUpdateTime", due ? 0 : System.currentTimeMillis()).commit();
        new UpdateChecker().run();
        // The count covers every notice in this test, so each call also confirms that no earlier
        // call posted one.
        assertEquals(0, notices.size());
    }
}
