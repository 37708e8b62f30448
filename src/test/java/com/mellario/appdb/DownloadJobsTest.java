/*
 * Drives the app's download flow end to end under Robolectric: each test launches the splash,
 * takes the main list's row for PKG, clicks its status button and polls with runUntil until the
 * DownloadTask reaches the status it waits for. The checks then look at several places at once:
 * the row's button drawable, the apk_info row in DatabaseHolder.database, the file on disk,
 * started intents, notifications and the report packets the store has received. startApp stores
 * the live MainActivity in main and the found list in list, which exit and holder rely on.
 * Deletion, pause and restart go through the same clicks and DownloadManager calls the app uses.
 */
package com.mellario.appdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.StoreTest;
import com.mellario.appmanager.activity.DownloadActivity;
import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.viewholder.AppItemViewHolder;
import com.mellario.receiver.PackageListener;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download, install, download-screen and report jobs, run as the user runs them: the app
 * started through its splash, rows clicked, the stand-in serving the APKs.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest extends StoreTest {

    /**
     * The package of the app row every test works on; with version 12 appended it is the key the
     * tests look for in DownloadManager.tasks.
     */
    static final String PKG = "com.example.weather";
    /**
     * Set by startApp and destroyed by exit, so each test must start the app through startApp
     * before exit runs.
     */
    private ActivityController<MainActivity> main;
    /**
     * Assigned inside startApp's polling lambda once the first tab shows rows.
     */
    private ListView list;

    /** Storage as a device has it: external storage mounted, room on both partitions. */
    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Block counts on both paths, so AppLogger.freeBytes finds available blocks there when
        // hasSdcardSpace or hasPhoneSpace queries these directories.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    /** Leaves the app as the user does, which drops its task lists and caches. */
    @After
    public void exit() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void downloadFromListRow() throws Exception {
        AppItemViewHolder row = startApp();
        final DownloadTask t = (DownloadTask) row.item;
        // Status 1 is the state a listed package has before any click.
        assertEquals(1, t.getStatus());
        row.statusView.performClick();
        runUntil("the transfer to start", () -> t.getStatus() == -1);
        // While the transfer runs (status -1) the row's button shows the pause drawable.
        assertEquals(R.drawable.icon_btn_list_pause, icon(holder(list, PKG)));
        runUntil("the download to end", () -> t.getStatus() == 4);
        File apk = new File(t.apkPath);
        // The APK lands in a folder of that name, and its bytes must equal store.apk(103, 12)
        // exactly.
        assertEquals("sky-mpt-plus", apk.getParentFile().getName());
        assertArrayEquals(store.apk(103, 12), Files.readAllBytes(apk.toPath()));
        assertEquals(R.drawable.icon_btn_list_install, icon(holder(list, PKG)));
        // row() joins state and path, so "4" followed by the file path means state 4 stored with
        // this path.
        assertEquals("4" + apk, row("select state, path from apk_info where packageName = ?"));
        assertTrue(shadowOf((NotificationManager) app().getSystemService("notification"))
                .getNotification(103).tickerText.toString().endsWith("下载成功，点击安装"));
        // Finishing the download starts the installer on its own: an ACTION_VIEW intent on the
        // APK's file URI.
        Intent installer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        delete(t);
        runUntil("the file to go", () -> !apk.exists());
    }

    @Test
    public void pauseAndResumeAcrossRestart() throws Exception {
        AppItemViewHolder row = startApp();
        final DownloadTask t = (DownloadTask) row.item;
        row.statusView.performClick();
        runUntil("the transfer to start", () -> t.getStatus() == -1);
        // The file is made at its full size: the first bytes show that the transfer is under way.
        runUntil("the first bytes", () -> Files.readAllBytes(new File(t.apkPath).toPath())[0] != 0);
        row.statusView.performClick();
        // A paused task leaves DownloadManager.tasks; once it is gone it has status 2 and its file
        // still carries the .tmp suffix.
        runUntil("the transfer to stop", () -> !DownloadManager.tasks.containsKey(PKG + 12));
        assertEquals(2, t.getStatus());
        assertTrue(new File(t.apkPath).getName().endsWith(".tmp"));
        assertEquals("2" + t.apkPath, row("select state, path from apk_info where packageName = ?"));

        main.pause().stop().destroy();
        // After a full destroy the restored task is a new object rebuilt from stored state, not
        // the one held in t.
        row = startApp();
        final DownloadTask restored = (DownloadTask) row.item;
        assertNotSame(t, restored);
        assertTrue(TaskManager.getInstance().getTasks().contains(restored));
        assertEquals(2, restored.getStatus());
        // The logged length must lie strictly between zero and the bound and must match what the
        // restored task reports as downloaded.
        final int done = DownloadLogDao.getDownloadedLength(103);
        assertTrue(done > 0 && done < 307200);
        assertEquals(done, restored.downloadedBytes);
        assertEquals(R.drawable.icon_btn_list_resume, icon(holder(list, PKG)));
        row.statusView.performClick();
        runUntil("the transfer to go on", () -> restored.getStatus() == -1);
        // Resuming never starts below the logged length; the final byte comparison shows the
        // resumed part joins the earlier one correctly.
        assertTrue(restored.downloadedBytes >= done);
        runUntil("the download to end", () -> restored.getStatus() == 4);
        assertArrayEquals(store.apk(103, 12), Files.readAllBytes(new File(restored.apkPath).toPath()));
        delete(restored);
    }

    @Test
    public void downloadScreenListsTasksAndLongPressDeletes() throws Exception {
        AppItemViewHolder row = startApp();
        final DownloadTask t = (DownloadTask) row.item;
        row.statusView.performClick();
        runUntil("the transfer to start", () -> t.getStatus() == -1);
        main.get().findViewById(R.id.download_manage).performClick();
        // The download screen is built from the intent the main activity started, as the system
        // would launch it.
        Activity downloads = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView screen = findList(downloads.getWindow().getDecorView());
        AppItemViewHolder item = holder(screen, PKG);
        // Both screens share one task object, so assertSame holds.
        assertSame(t, item.item);
        assertEquals(R.drawable.icon_btn_list_pause, icon(item));
        final File tmp = new File(t.apkPath);
        // A long press on the row, as the list reports it.
        screen.getOnItemLongClickListener().onItemLongClick(screen, item.statusView.getRootView(), item.position, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_text).performClick();
        // Deletion passes through status 8; the wait ends only when the key is gone and the status
        // has moved on from 8.
        runUntil("the task to go", () -> !DownloadManager.tasks.containsKey(PKG + 12) && t.getStatus() != 8);
        assertFalse(TaskManager.getInstance().getTasks().contains(t));
        assertEquals(0, screen.getAdapter().getCount());
        assertEquals(1, t.getStatus());
        assertEquals("", row("select state, path from apk_info where packageName = ?"));
        // After deletion the status is back to 1, no apk_info row or logged length remains, and
        // the .tmp file is removed.
        assertEquals(0, DownloadLogDao.getDownloadedLength(103));
        runUntil("the file to go", () -> !tmp.exists());
    }

    @Test
    public void installAndPackageChangesAreFollowedAndReported() throws Exception {
        // Launched a second time in the same process, as after the user has left the app once.
        startApp();
        main.pause().stop().destroy();
        AppItemViewHolder row = startApp();
        final DownloadTask t = (DownloadTask) row.item;
        final List<String> events = new ArrayList<String>();
        PackageListener counter = new PackageListener() {
            public void onPackageAdded(String name, int version) {
                events.add("added " + name);
            }

            public void onPackageRemoved(String name, int version, int newVersionCode) {
                events.add("removed " + name);
            }
        };
        PackageReciver.addListener(counter);
        // Baseline count, so reports(sent) reads only packets produced by this test.
        final int sent = store.reports().size();
        try {
            row.statusView.performClick();
            runUntil("the download to end", () -> t.getStatus() == 4);
            // Drops the installer intent started when the download finished, so the next one must
            // come from the button click.
            shadowOf(app()).clearNextStartedActivities();
            row.statusView.performClick();
            Intent installer = shadowOf(app()).getNextStartedActivity();
            assertEquals(Uri.fromFile(new File(t.apkPath)), installer.getData());
            assertEquals("application/vnd.android.package-archive", installer.getType());

            PackageInfo info = new PackageInfo();
            info.packageName = PKG;
            info.versionCode = 12;
            info.versionName = "3.4";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = PKG;
            info.applicationInfo.sourceDir = t.apkPath;
            // Installs the package in the shadow package manager before broadcasting, so the app's
            // receiver finds it installed.
            shadowOf(app().getPackageManager()).installPackage(info);
            app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
            runUntil("the install to be seen", () -> !events.isEmpty());
            // Status 6 follows the install: the task leaves TaskManager and the button shows the
            // installed drawable.
            assertEquals(6, t.getStatus());
            assertEquals(R.drawable.icon_btn_list_insted, icon(holder(list, PKG)));
            assertFalse(TaskManager.getInstance().getTasks().contains(t));
            assertEquals("6" + t.apkPath, row("select state, path from apk_info where packageName = ?"));

            shadowOf(app().getPackageManager()).deletePackage(PKG);
            app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
            runUntil("the removal to be seen", () -> events.size() > 1);
            assertEquals(1, t.getStatus());
            assertEquals(R.drawable.icon_btn_list_download, icon(holder(list, PKG)));
            // Only the state-6 row is checked, so any other apk_info row for the package does not
            // matter here.
            assertEquals("", row("select state, path from apk_info where packageName = ? and state = '6'"));
            assertEquals("[added " + PKG + ", removed " + PKG + "]", events.toString());
            // 721 for the state changes (0 added, 1 from the finished transfer), 720 for each
            // installer launch (0: on finishing and from the button) and for the install (1).
            runUntil("the reports", () -> reports(sent).endsWith("720:1"));
            assertEquals("721:0 721:1 720:0 720:0 720:1", reports(sent));
        } finally {
            // Unregisters the listener even when an assertion fails, so later tests do not feed
            // events into it.
            PackageReciver.removeListener(counter);
        }
    }

    private AppItemViewHolder startApp() throws Exception {
        final Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The splash hands over through a started intent; the main activity is built from exactly
        // that intent.
        runUntil("the splash to hand over", () -> shadowOf(logo).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup();
        // Tab "0" is the first tab; its content view is searched because tab contents are not in
        // Robolectric's window.
        final View tab = shadowOf(shadowOf((TabHost) main.get().findViewById(android.R.id.tabhost))
                .getSpecByTag("0")).getContentView();
        runUntil("the first tab's rows", () -> (list = findList(tab)) != null);
        return holder(list, PKG);
    }

    /** Deletes a task as the detail and download screens do, and waits for the app to drop it. */
    private void delete(final DownloadTask t) throws Exception {
        // Status 8 followed by startTask is how the app is asked to delete the task.
        t.setStatus(8);
        DownloadManager.startTask(app(), t);
        runUntil("the task to go", () -> !DownloadManager.tasks.containsKey(PKG + 12) && t.getStatus() != 8);
    }

    private static Application app() {
        return (Application) AppManagerApplication.instance;
    }

    /** The report packets for the package after the first ones: type (field 700) and status, in order. */
    private static String reports(int from) {
        StringBuilder sb = new StringBuilder();
        for (byte[] b : store.reports().subList(from, store.reports().size())) {
            String json = new String(b, java.nio.charset.StandardCharsets.UTF_8);
            // Each packet is decoded whole as UTF-8 only to test for the package in its JSON; the
            // binary fields are parsed separately below.
            if (json.contains("\"appPkg\":\"" + PKG + "\"")) {
                int type = 0;
                // Fields are a 4-byte id, a 4-byte length and the payload, so the loop steps 8
                // plus that length; an int field with id 700 and length 4 takes 12 bytes and its
                // value sits at p + 8.
                for (int p = 0; p + 8 <= b.length; p += 8 + readInt(b, p + 4)) {
                    if (readInt(b, p) == 700) {
                        type = readInt(b, p + 8);
                    }
                }
                // The 9 skips the text "status": itself, so for ..."status":1} the next line takes
                // "1", ending at the first '}'.
                String status = json.substring(json.indexOf("\"status\":") + 9);
                sb.append(sb.length() > 0 ? " " : "").append(type).append(':')
                        .append(status.substring(0, status.indexOf('}')));
            }
        }
        return sb.toString();
    }

    /**
     * Big-endian, in the same byte order as BufferUtils.readInt.
     */
    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
    }

    /** The columns of the task's apk_info row, joined, or "" when there is none. */
    private static String row(String sql) {
        Cursor c = DatabaseHolder.database.rawQuery(sql, new String[] { PKG });
        try {
            // Column 0 is state and column 1 is path, joined without a separator.
            return c.moveToNext() ? c.getString(0) + c.getString(1) : "";
        } finally {
            c.close();
        }
    }

    private static int icon(AppItemViewHolder h) {
        // The resource id the button background was inflated from, compared with R.drawable
        // values.
        return shadowOf(h.statusView.getBackground()).getCreatedFromResId();
    }

    /** The package's row as the list draws it now (tab contents are not in Robolectric's window). */
    static AppItemViewHolder holder(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof DownloadTask && pkg.equals(((DownloadTask) item).packageName)) {
                // A null convertView makes the adapter build a fresh row; its tag is the view
                // holder bound to that task.
                return (AppItemViewHolder) list.getAdapter().getView(i, null, list).getTag();
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    static ListView findList(View v) {
        // Depth-first search for the first ListView with a non-empty adapter, so it returns null
        // until rows are loaded and startApp keeps polling.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
