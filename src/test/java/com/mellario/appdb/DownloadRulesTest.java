package com.mellario.appdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.mellario.appmanager.StoreTest;
import com.mellario.session.PacketWriter;
import com.mellario.stub.StoreServer;
import com.mellario.task.DownloadTask;
import com.mellario.task.StateListener;
import com.mellario.task.TaskManager;
import com.mellario.task.TaskRegistry;
import com.mellario.thread.DownloadThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the download jobs rest on: the status a result gives, resuming from the download log,
 * where the APK is stored and how a failed transfer ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest extends StoreTest {

    private Application app;

    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        room(true, true);
    }

    @Test
    public void resultsMoveTheTaskThroughItsStates() {
        DownloadManager.startTask(app, null);
        DownloadTask t = task(990, "com.example.rules", 3);
        t.apkPath = new File(app.getFilesDir(), "rules.apk").getPath();
        final List<Integer> states = new ArrayList<Integer>();
        StateListener listener = new StateListener() {
            public void onStateChanged(int state) {
                states.add(state);
            }
        };
        TaskManager.getInstance().addListener(listener);
        try {
            // Started (5) moves only a waiting task; done, failed and paused set 4, 3 and 2.
            int[][] steps = { { 0, 5, -1 }, { 2, 5, 2 }, { -1, 1, 4 }, { -1, 2, 3 }, { -1, 4, 2 } };
            // Each row is the status before, the result sent, and the status expected after. The
            // status must also appear as text in apk_info's state column, and only a 4 puts the
            // task in doneTasks.
            for (int[] step : steps) {
                // Status, table row and list entry are set again on every round, so each row
                // starts from its own status and not from the previous result.
                t.setStatus(step[0]);
                AppInfoDao.saveApp(t);
                TaskManager.getInstance().addTaskQuietly(t);
                result(t, step[1]);
                assertEquals(step[2], t.getStatus());
                assertEquals(Integer.toString(step[2]), state(t));
                assertEquals(step[2] == 4, TaskManager.doneTasks.contains(t));
            }
            // Deleted (3): the task leaves the lists and the table, and takes the status the
            // installed version gives it, with no state broadcast.
            int[][] deletes = { { 0, 1 }, { 3, 6 }, { 2, 5 } };
            // Each row is the version of an already registered task of the same package (0 means
            // none is registered), then the status expected after the delete. Version 3 gives 6,
            // version 2 gives 5, and none gives 1.
            for (int[] del : deletes) {
                if (del[0] > 0) {
                    TaskRegistry.getInstance().registerTask(task(-1, t.packageName, del[0]), false);
                }
                t.setStatus(8);
                AppInfoDao.saveApp(t);
                TaskManager.getInstance().addTaskAndNotify(t);
                // The add's own broadcasts are run and then cleared before the delete. The empty
                // list asserted below then holds only what the delete sent.
                shadowOf(Looper.getMainLooper()).idle();
                states.clear();
                result(t, 3);
                assertEquals(del[1], t.getStatus());
                assertFalse(TaskManager.getInstance().getTasks().contains(t));
                assertEquals("", state(t));
                assertEquals("[]", states.toString());
                // Clears the registered task, so the next row starts with no entry or with its
                // own.
                TaskRegistry.getInstance().removeTaskByName(t.packageName);
            }
        } finally {
            // TaskManager is a single instance shared by all tests, so the listener is always
            // removed, even when an assert fails.
            TaskManager.getInstance().removeListener(listener);
        }
    }

    @Test
    public void resumeGoesOnFromTheLog() throws Exception {
        DownloadTask t = task(105, "com.example.music", 7);
        final Downloader first = new Downloader();
        Recorder r = new Recorder() {
            public void onProgress(DownloadTask task, int downloaded) {
                // The first transfer is stopped at its first reported progress, so the log holds a
                // partial count between 0 and the full size.
                if (downloaded > 0) {
                    first.abort();
                }
            }
        };
        download(first, t, r);
        assertEquals("[1 null]", r.results.toString());
        int done = DownloadLogDao.getDownloadedLength(105);
        assertTrue(done > 0 && done < 153600);
        // The file is at its full 153600 bytes (150 × 1024) even after the abort. The whole length
        // is set aside before any bytes arrive, so the log, not the file size, tells how far the
        // transfer got.
        assertEquals(153600, new File(t.apkPath).length());

        r = new Recorder();
        download(new Downloader(), t, r);
        // The stopped worker may still log its last count, so the resume starts at least there.
        assertTrue(r.startBytes >= done);
        assertEquals("[0 null]", r.results.toString());
        assertArrayEquals(store.apk(105, 7), Files.readAllBytes(new File(t.apkPath).toPath()));
        // A finished transfer leaves no logged length behind.
        assertEquals(0, DownloadLogDao.getDownloadedLength(105));
    }

    @Test
    public void aLoggedDownloadWhosePartFileIsGoneStartsOverWithOrWithoutAListener() throws Exception {
        // Over 4 MB, so two workers; the log says the first one's half is done, and no part file is left.
        StoreServer.App big = extraApp(121, 4194306);
        try {
            DownloadTask t = task(121, "com.example.big", 1);
            // Called before the raw inserts, so that DatabaseHolder.database is ready for them.
            DownloadLogDao.getInstance(app);
            DatabaseHolder.isOpen();
            // The rows give thread 1 2097153 bytes, exactly half of 4194306, and thread 2 1000
            // bytes. Both rows carry version "1" and the full size, so they match the task and are
            // taken up as a resume.
            for (int[] row : new int[][] { { 1, 2097153 }, { 2, 1000 } }) {
                DatabaseHolder.database.execSQL("insert into appdownlog(appid,threadid,downlength,appversion,appsize,downlocation) values(?,?,?,?,?,?)",
                        new Object[] { 121, row[0], row[1], "1", big.size, "SDCARD" });
            }
            download(new Downloader(), t, null);
            assertTrue(t.apkPath.endsWith(".apk"));
            assertArrayEquals(store.apk(121, 1), Files.readAllBytes(new File(t.apkPath).toPath()));
        } finally {
            store.apps.remove(big);
        }
    }

    @Test
    public void aFileOneByteOverWholeChunksArrivesWhole() throws Exception {
        // 245,761 bytes: one byte over the WiFi chunk, and over five of the mobile chunk.
        StoreServer.App odd = extraApp(120, 245761);
        try {
            DownloadTask t = task(120, "com.example.odd", 1);
            Recorder r = new Recorder();
            download(new Downloader(), t, r);
            assertEquals("[0 null]", r.results.toString());
            assertArrayEquals(store.apk(120, 1), Files.readAllBytes(new File(t.apkPath).toPath()));
        } finally {
            store.apps.remove(odd);
        }
    }

    @Test
    public void storageAndFailures() throws Exception {
        // No room on the card: the phone's files folder; the URL is built from id and version.
        room(false, true);
        DownloadTask t = task(104, "com.example.torch", 2);
        // With no URL, the URL must be built from id and version, and the file must still match
        // the catalog's bytes.
        t.downloadUrl = null;
        Recorder r = new Recorder();
        download(new Downloader(), t, r);
        assertEquals("[0 null]", r.results.toString());
        assertEquals(app.getFilesDir(), new File(t.apkPath).getParentFile());
        assertArrayEquals(store.apk(104, 2), Files.readAllBytes(new File(t.apkPath).toPath()));

        // No room anywhere: the transfer fails with the message and leaves no file.
        room(false, false);
        t = task(110, "com.example.clock", 3);
        r = new Recorder();
        download(new Downloader(), t, r);
        assertEquals("[1 手机磁盘空间不足!]", r.results.toString());
        assertFalse(new File(t.apkPath).exists());

        // A version the server does not have: the size probe fails before any file is made.
        room(true, true);
        t = task(108, "com.example.snake", 9);
        r = new Recorder();
        download(new Downloader(), t, r);
        assertEquals("[1 null]", r.results.toString());
        // The path is never set, because the failure comes before any file is made.
        assertEquals(null, t.apkPath);
    }

    /** Adds an app of that size, version 1, to the stand-in; the test takes it out again. */
    private static StoreServer.App extraApp(int id, int size) {
        StoreServer.App a = new StoreServer.App();
        a.id = id;
        a.versionCode = 1;
        a.size = size;
        store.apps.add(a);
        return a;
    }

    /** Free space as a device reports it for the card and the phone. */
    private static void room(boolean card, boolean phone) {
        // Only the available-block count changes between "room" and "no room"; the total and free
        // counts stay at 100000. So whether there is room is judged on the available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, card ? 100000 : 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, phone ? 100000 : 0);
    }

    /** A task as the list makes it, with the stand-in's direct URL. */
    private static DownloadTask task(int id, String pkg, int version) {
        DownloadTask t = new DownloadTask();
        t.id = id;
        t.packageName = pkg;
        t.versionCode = version;
        t.versionName = "1.0";
        t.appName = pkg;
        t.downloadUrl = "http://127.0.0.1:" + store.port() + "/apk/" + id + "/" + version;
        return t;
    }

    private static void result(DownloadTask t, int arg1) {
        // The handler is run on the spot, so the task, the table and the listener show the result
        // before the next assert.
        Message m = DownloadManager.handler.obtainMessage(1000, arg1, 0, t);
        DownloadManager.handler.sendMessage(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state(DownloadTask t) {
        Cursor c = DatabaseHolder.database.rawQuery("select state from apk_info where packageName = ?",
                new String[] { t.packageName });
        try {
            // An empty string is returned when there is no row, which is how the delete rows show
            // the table entry is gone.
            return c.moveToNext() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** Runs a transfer on a download thread, as the pool runs DownloadJob. */
    private void download(final Downloader d, final DownloadTask t, final Recorder r) throws Exception {
        DownloadThread thread = new DownloadThread("test", new Runnable() {
            public void run() {
                d.download(app, new PacketWriter(), t, r, false);
            }
        });
        thread.start();
        // A transfer still running after 20 seconds does not fail here; the asserts that follow
        // catch it instead.
        thread.join(20000);
    }

    static class Recorder implements TaskEventListener {
        final List<String> results = new ArrayList<String>();
        int startBytes = -1;

        public void onProgress(DownloadTask task, int downloaded) {
        }

        public void onResult(DownloadTask task, String error, int result) {
            // A result of 2 only reports where the transfer starts. Every other result is an
            // outcome and is recorded as "result error", so "[0 null]" means one success without a
            // message.
            if (result == 2) {
                startBytes = task.downloadedBytes;
            } else {
                results.add(result + " " + error);
            }
        }
    }
}
