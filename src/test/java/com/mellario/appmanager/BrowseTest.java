/*
 * Runs the store's browsing flows under Robolectric against the local server the tests share,
 * whose port HttpUtils.serverPort names: the splash start, the three tabs, the detail and search
 * screens, paging, behaviour without a network, and the binary packet format. Activities are
 * started through start, which records each controller so that cleanUp can end them in reverse
 * order. Before and after each test the byte and image caches are emptied and disabled, so nothing
 * one test loaded is served to the next. Helpers add catalog apps above id 200, which cleanUp
 * removes, and lay lists out at a fixed size so rows bind and page requests are sent.
 */
package com.mellario.appmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.adapter.BaseItemAdapter;
import com.mellario.appdb.DownloadManager;
import com.mellario.appmanager.activity.DetailActivity;
import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.activity.SearchActivity;
import com.mellario.appmanager.remote.AppRepository;
import com.mellario.appmanager.widget.TipDialog;
import com.mellario.cache.ByteCache;
import com.mellario.cache.CacheManager;
import com.mellario.cache.ImageCache;
import com.mellario.net.HttpUtils;
import com.mellario.net.NetworkException;
import com.mellario.session.ApkScanner;
import com.mellario.session.PacketWriter;
import com.mellario.session.SessionIdLoader;
import com.mellario.session.StringEncoder;
import com.mellario.stub.StoreServer;
import com.mellario.task.DownloadTask;
import com.mellario.task.TaskManager;
import com.mellario.thread.AnalyticsTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The browsing jobs as the app runs them against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends StoreTest {

    /**
     * Controllers in the order they were started; cleanUp walks the list backwards, so the detail
     * and search screens end before the main screen and the splash.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** Holds the pool's threads in the paging test; cleanUp lets them go. */
    private final CountDownLatch busy = new CountDownLatch(1);

    /**
     * Each test starts as a fresh install: the byte and image caches, which keep what earlier tests
     * of the run loaded, are emptied and pointed at this test's own cache folder, whose files go.
     */
    @Before
    public void freshCaches() {
        Context app = AppManagerApplication.instance;
        ByteCache.getInstance(app).clear();
        ImageCache.getInstance(app).clear();
        ByteCache.setEnabled(app, false);
        ImageCache.setEnabled(app, false);
        // Deletes the files left in the byte and image folders; listFiles returns null when a
        // folder is missing, and the loop condition covers that case.
        for (String dir : new String[] {"byte", "image"}) {
            File[] files = new File(app.getCacheDir(), dir).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Binds an ephemeral loopback port and closes it again; getLocalPort still returns the bound
     * number after the close, giving a port with nothing listening, so connections to it are
     * refused.
     */
    static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    /** Stops the activities (the main screen's end clears the tabs and tasks) and drops what the test cached or added. */
    @After
    public void cleanUp() {
        // Releases any pool threads the paging test still holds; counting down a latch that is
        // already at zero does nothing.
        busy.countDown();
        // Points requests back at the server, because a test that switched to a closed port may
        // have failed before it restored the port.
        HttpUtils.serverPort = store.port();
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        freshCaches();
        // Drops the apps added by addApps, whose ids start at 201.
        store.apps.removeIf(a -> a.id > 200);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume; the controller is kept for
        // cleanUp.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    MainActivity startMain() throws Exception {
        final Activity logo = start(LogoActivity.class, null);
        runUntil("the splash to hand over", () -> shadowOf(logo).peekNextStartedActivity() != null);
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has handed over to the main screen.
        assertTrue(logo.isFinishing());
        return start(MainActivity.class, next);
    }

    static View tab(Activity main, int i) {
        // The content view of tab i, looked up through the TabHost spec whose tag is the index
        // written as text.
        return shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("" + i)).getContentView();
    }

    @Test
    public void startUpRegistersLoadsTheTabsAndOpensTheMainScreen() throws Exception {
        // A frame reply with one tab is shown as the start's error, not opened.
        StoreServer.Tab second = store.tabs.remove(1);
        try {
            final Activity logo = start(LogoActivity.class, null);
            runUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, shadowOf(logo).getNextStartedActivity());
        } finally {
            // The tab goes back at index 1 and the caches are emptied, so the next start does not
            // reuse what the failed start loaded.
            store.tabs.add(1, second);
            freshCaches();
        }
        MainActivity m = startMain();
        // A successful start leaves a non-empty session id from the registration.
        assertFalse(TextUtils.isEmpty(SessionIdLoader.getSessionId()));
        TabHost tabHost = (TabHost) m.findViewById(android.R.id.tabhost);
        StringBuilder labels = new StringBuilder();
        // Joins the indicator texts of tabs 0 to 2, each followed by ';'.
        for (int i = 0; i < 3; i++) {
            labels.append(StartApp.texts(shadowOf(shadowOf(tabHost).getSpecByTag("" + i)).getIndicatorAsView())).append(';');
        }
        assertEquals("推荐;必备;工具;", labels.toString());
    }

    @Test
    public void recommendedRowsShowTheirIconsAndDetailsAndTheEndLoadsTheNextPage() throws Exception {
        // The base catalog has 11 apps, so 21 more make 32: the first page holds 20 rows, and the
        // second adds the remaining 12.
        addApps(21);
        final ListView list = recommended(startMain());
        assertEquals(20, rows(list));
        assertEquals("Quick Notes | 15230次下载 | 2024-03-01 | 60KB | 操作 | Jot things down in a tap",
                StartApp.texts(list.getChildAt(0)));
        // Icons load in the background, so the test waits for the first row's icon.
        runUntil("the first icon", () -> isIcon(list.getChildAt(0).findViewById(R.id.recommend_app_icon), 0));
        scrollToEnd(list);
        // Row 20 is the first of page two: the 11 base apps plus Extra Tool 1 to 9 fill rows 0 to
        // 19, so row 20 is "Extra Tool 10".
        runUntil("the next page", () -> rows(list) == 32);
        assertEquals("Extra Tool 10", ((DownloadTask) list.getAdapter().getItem(20)).appName);
    }

    /** Whether the view shows the stand-in's icon of the catalog's app i (filled with its colour). */
    static boolean isIcon(View v, int i) {
        // The icon counts as shown when the background is a bitmap whose pixel (1, 1) equals the
        // app's hex colour made opaque; for example, an icon field of "3366cc" must give
        // 0xff3366cc.
        return v.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1)
                == (0xff000000 | Integer.parseInt(store.apps.get(i).icon, 16));
    }

    @Test
    public void mustHaveGroupsListTheirAppsAndTheButtonDownloadsTheGroup() throws Exception {
        MainActivity m = startMain();
        final View content = tab(m, 1);
        // The groups are built only after the reply arrives, so the test waits until the layout
        // that holds them exists.
        runUntil("the groups", () -> content.findViewById(R.id.mandatory_layout) != null);
        ViewGroup groups = (ViewGroup) content.findViewById(R.id.mandatory_layout);
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < groups.getChildCount(); g++) {
            View group = groups.getChildAt(g);
            // Each group is written as "title/intro:", then each app cell's text, then ';'.
            shown.append(StartApp.texts(group.findViewById(R.id.mandatory_apps_title))).append('/')
                    .append(StartApp.texts(group.findViewById(R.id.mandatory_intro_layout))).append(':');
            GridView grid = (GridView) group.findViewById(R.id.mandatory_grid);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                shown.append(' ').append(StartApp.texts(grid.getAdapter().getView(i, null, grid)));
            }
            shown.append(';');
        }
        assertEquals("Office/For work and study: Quick Notes Pocket Calculator;Daily/Every day: Sky Weather Torch Alarm Clock;"
                + "Media/: Tune Player Photo Album Book Reader;", shown.toString());
        GridView office = (GridView) groups.getChildAt(0).findViewById(R.id.mandatory_grid);
        Button button = (Button) groups.getChildAt(0).findViewById(R.id.mandatory_button);
        assertTrue(button.performClick());
        // After one click the button has no click listener left, so a second tap queues nothing
        // more.
        assertFalse(button.hasOnClickListeners());
        for (int i = 0; i < 2; i++) {
            DownloadTask t = (DownloadTask) office.getAdapter().getItem(i);
            assertTrue(TaskManager.getInstance().getTasks().contains(t));
            assertEquals(72002, ((com.mellario.appmanager.model.DownloadTask) t.getListener()).incomingRoad);
            // Each queued download is waited for, so none keeps running into the next test.
            downloadEnds(t);
        }
    }

    @Test
    public void detailShowsTheAppAndItsScreenshotsAndDownloads() throws Exception {
        MainActivity m = startMain();
        ListView list = recommended(m);
        // Tapping row 2 opens the detail screen; its intent carries the package name and the
        // version as a string array.
        assertTrue(list.getChildAt(2).performClick());
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertArrayEquals(new String[] {"com.example.weather", "12"}, open.getStringArrayExtra("info_key"));
        final DetailActivity detail = start(DetailActivity.class, open);
        runUntil("the detail", () -> detail.findViewById(R.id.desc) != null);
        assertEquals(3.5f, ((RatingBar) detail.findViewById(R.id.star)).getRating(), 0f);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.size, R.id.version, R.id.author, R.id.date, R.id.desc}) {
            shown.append(StartApp.texts(detail.findViewById(id))).append(';');
        }
        assertEquals("大小：300K;3.4;Cloud Nine Labs;2024-01-20;Hourly and weekly forecasts for your town.;", shown.toString());
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.detail_images);
        assertEquals(3, pager.getAdapter().getCount());
        // A page width of 0.5 puts two screenshots side by side, so the wait requires at least two
        // pager children, each showing app 2's colour.
        assertEquals(0.5f, pager.getAdapter().getPageWidth(0), 0f);
        runUntil("two screenshots", () -> pager.getChildCount() >= 2 && isIcon(pager.getChildAt(0).findViewById(R.id.detail_pic), 2)
                && isIcon(pager.getChildAt(1).findViewById(R.id.detail_pic), 2));
        // Before the tap the task from the cache has status 1; the tap queues it and moves it to
        // another status.
        DownloadTask task = CacheManager.getEntry("com.example.weather", 12);
        assertEquals(1, task.getStatus());
        assertTrue(detail.findViewById(R.id.download_view).performClick());
        assertTrue(TaskManager.getInstance().getTasks().contains(task));
        assertTrue(task.getStatus() != 1);
        downloadEnds(task);
    }

    @Test
    public void searchListsTheMatchesByTwentyKeepsTheKeywordAndShowsNoResult() throws Exception {
        addApps(21);
        MainActivity m = startMain();
        assertTrue(m.findViewById(R.id.search).performClick());
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        SearchActivity search = start(SearchActivity.class, open);
        final ViewGroup results = (ViewGroup) search.findViewById(R.id.activity_search_back);
        AutoCompleteTextView input = (AutoCompleteTextView) search.findViewById(R.id.autoCompleteTextView1);
        // The saved history before this test's searches; each later check compares against it.
        String history = PreferenceManager.getDefaultSharedPreferences(search).getString("history", "");

        // A keyword of only spaces is ignored: the history stays the same and no result view or
        // list appears.
        input.setText("  ");
        search.findViewById(R.id.button_search).performClick();
        assertEquals(history, PreferenceManager.getDefaultSharedPreferences(search).getString("history", ""));
        assertTrue(results.findViewById(R.id.empty_view) == null && StartApp.firstList(results) == null);

        input.setText("tool");
        search.findViewById(R.id.button_search).performClick();
        // A search clears the box, appends the keyword and a comma to the history, and adds the
        // keyword as the last autocomplete entry.
        assertEquals("", input.getText().toString());
        assertEquals(history + "tool,", PreferenceManager.getDefaultSharedPreferences(search).getString("history", ""));
        assertEquals("tool", input.getAdapter().getItem(input.getAdapter().getCount() - 1));
        runUntil("the matches", () -> StartApp.firstList(results) != null);
        final ListView list = StartApp.firstList(results);
        assertEquals(20, rows(list));
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_label);
        Spanned marked = (Spanned) title.getText();
        assertEquals("Extra Tool 1", marked.toString());
        // The match is marked with a ForegroundColorSpan regardless of case: the keyword "tool"
        // marks "Tool" in "Extra Tool 1".
        ForegroundColorSpan red = marked.getSpans(0, marked.length(), ForegroundColorSpan.class)[0];
        assertEquals("Tool", marked.subSequence(marked.getSpanStart(red), marked.getSpanEnd(red)).toString());
        // Selecting row 19 binds the last of the 20 rows, which asks for the next page; only the
        // 21 added apps match, so page two adds one row.
        list.setSelection(19);
        runUntil("the next matches", () -> rows(list) == 21);

        input.setText("zzz");
        search.findViewById(R.id.button_search).performClick();
        runUntil("the no-result view", () -> results.findViewById(R.id.empty_view) != null);
        assertEquals("找不到~", StartApp.texts(results.findViewById(R.id.empty_view)));

        // A keyword inside an earlier one is a new entry.
        input.setText("z");
        search.findViewById(R.id.button_search).performClick();
        // "z" is contained in the earlier keyword "zzz" but is still appended, so the history ends
        // with "tool,zzz,z,".
        assertEquals(history + "tool,zzz,z,", PreferenceManager.getDefaultSharedPreferences(search).getString("history", ""));
    }

    @Test
    public void withoutTheServerTheStartOffersSettingsAndRetryAndNoNetworkRefusesRequests() throws Exception {
        // With the port closed the start cannot reach the server and shows the no-connection
        // dialog.
        HttpUtils.serverPort = closedPort();
        final Activity logo = start(LogoActivity.class, null);
        runUntil("the no-network dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(logo.getString(R.string.no_connect_hint), StartApp.texts(dialog.findViewById(R.id.textView)));
        // The left button opens the wireless settings and leaves the dialog open.
        assertTrue(dialog.findViewById(TipDialog.leftButtonId).performClick());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(logo).getNextStartedActivity().getAction());
        assertTrue(dialog.isShowing());
        // The port is restored before the right button retries, so the retry closes the dialog and
        // the start goes on to the main screen.
        HttpUtils.serverPort = store.port();
        assertTrue(dialog.findViewById(TipDialog.rightButtonId).performClick());
        assertFalse(dialog.isShowing());
        runUntil("the main screen", () -> shadowOf(logo).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());

        // The frames are kept now: a start without the server opens the main screen from them.
        HttpUtils.serverPort = closedPort();
        final Activity again = start(LogoActivity.class, null);
        runUntil("the main screen from the kept frames", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        HttpUtils.serverPort = store.port();

        // Without a network every request is refused before it is sent, until the network is back.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) logo.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ((ConnectivityManager) logo.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // While a network is active networkState is non-zero; the value is kept so the test can
        // wait for it to come back.
        final int state = HttpUtils.networkState;
        assertTrue(state != 0);
        // Clearing the active network and broadcasting the connectivity change makes networkState
        // drop to 0.
        connectivity.setActiveNetworkInfo(null);
        logo.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil("the network to go", () -> HttpUtils.networkState == 0);
        try {
            AppRepository.search("tool", 0);
            fail();
        } catch (NetworkException e) {
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(trace, true, "UTF-8"));
            // The printed trace must start with the asserted text.
            assertTrue(trace.toString("UTF-8").startsWith("错误码101"));
        }
        connectivity.setActiveNetworkInfo(network);
        logo.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil("the network to return", () -> HttpUtils.networkState == state);
        // With the network back, searching "note" finds exactly one catalog app.
        assertEquals(1, AppRepository.search("note", 0).size());

        // A reply cut short of its declared length is an error, not a shorter reply.
        final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Reads the request once, declares a 100-byte body, sends only 50 bytes and closes the
        // socket through try-with-resources; downloadBytes must throw rather than return the 50
        // bytes.
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes("US-ASCII"));
                s.getOutputStream().write(new byte[50]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        try {
            HttpUtils.downloadBytes("http://127.0.0.1:" + cut.getLocalPort() + "/img/cut.png");
            fail();
        } catch (NetworkException e) {
            // the icon is not taken from a part of its bytes
        } finally {
            cut.close();
        }
    }

    @Test
    public void pagingRetriesAFailedPageAndStopsAtAnEmptyOne() throws Exception {
        addApps(21);
        final ListView list = recommended(startMain());
        // The page loader sits on the adapter that the footer wrapper holds; the test reads its
        // running flag and its state, with 3 meaning failed and 2 meaning an empty page, as the
        // waits below name them.
        final ApkScanner pages = ((BaseItemAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getTaskHandler();
        // While the shared pool is busy the page waits in its queue and counts as loading, so the
        // other last rows bound meanwhile ask for it no second time.
        for (int i = 0; i < 5; i++) {
            // Each job blocks on busy, holding a thread of the shared pool until the latch is
            // released.
            AnalyticsTracker.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // The page request is sent only after busy is released, so it goes to the closed port and
        // fails.
        HttpUtils.serverPort = closedPort();
        scrollToEnd(list);
        // The page still waits in the pool's queue, yet it already counts as running.
        assertTrue(pages.isRunning());
        busy.countDown();
        runUntil("the page to fail", () -> pages.getState() == 3);
        // Laying the list out again rebinds the footer, so its hint shows the failure text.
        layout(list);
        TextView hint = (TextView) list.findViewById(R.id.hint);
        assertEquals("请重试", hint.getText().toString());
        HttpUtils.serverPort = store.port();
        // Clicking the footer, the hint's parent, retries the page once the port is restored.
        assertTrue(((View) hint.getParent()).performClick());
        runUntil("the retried page", () -> rows(list) == 32);
        scrollToEnd(list);
        // The page after row 32 is empty: the state becomes 2, the footer goes, and the row count
        // stays 32.
        runUntil("the empty page", () -> pages.getState() == 2);
        layout(list);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(32, rows(list));
    }

    @Test
    public void aDetailReplyWithoutStatus2000ShowsTheErrorViewWhoseTapLoadsAgain() throws Exception {
        MainActivity m = startMain();
        ListView list = recommended(m);
        // Without the weather app in the catalog, the detail reply lacks status 2000; the app is
        // put back at the same index in the finally block, so the retry succeeds and later tests
        // see the full catalog.
        StoreServer.App weather = store.apps.remove(2);
        final DetailActivity detail;
        try {
            assertTrue(list.getChildAt(2).performClick());
            detail = start(DetailActivity.class, shadowOf(m).getNextStartedActivity());
            runUntil("the error view", () -> detail.findViewById(R.layout.error) != null);
        } finally {
            store.apps.add(2, weather);
        }
        // Tapping the error view loads the detail again, and this time the description arrives.
        assertTrue(detail.findViewById(R.layout.error).performClick());
        runUntil("the detail", () -> detail.findViewById(R.id.desc) != null);
        assertEquals(weather.description, StartApp.texts(detail.findViewById(R.id.desc)));
    }

    @Test
    public void packetsAreBigEndianRecordsWithoutNullFieldsAndGrowPastTheirBuffer() throws Exception {
        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 'x');
        PacketWriter packet = new PacketWriter();
        // The field built from a null string writes nothing: the expected bytes have no record
        // with id 100.
        packet.writeBytesField(100, StringEncoder.encode(null));
        // A field record is its id, then its length, then its value, each as a big-endian int as
        // DataOutputStream writes them: 1500, 4, then 0x01020304.
        packet.writeIntField(1500, 0x01020304);
        // A bare writeInt appends only four bytes, with no id or length.
        packet.writeInt(-2);
        packet.writeCharField(80, '\u0012');
        // The expected bytes show writeByte producing a record with id 56 and length 1 ahead of
        // the byte itself.
        packet.writeByte((byte) 7);
        // The 3000-byte value forces the buffer to grow; its record is 4 + 4 + 3000 bytes.
        packet.writeBytesField(3502, big);
        packet.writeIntField(1503, 19);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.writeInt(1500);
        out.writeInt(4);
        out.writeInt(0x01020304);
        out.writeInt(-2);
        out.writeInt(80);
        out.writeInt(2);
        out.writeChar(0x12);
        out.writeInt(56);
        out.writeInt(1);
        out.writeByte(7);
        out.writeInt(3502);
        out.writeInt(3000);
        out.write(big);
        out.writeInt(1503);
        out.writeInt(4);
        out.writeInt(19);
        // The total is 12 + 4 + 10 + 9 + 3008 + 12 = 3055 bytes, and toByteArray, writeTo and
        // getContentLength must all agree on it.
        assertArrayEquals(expected.toByteArray(), packet.toByteArray());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        packet.writeTo(sent);
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());
        assertEquals(expected.size(), packet.getContentLength());
    }

    /** Waits until the download has ended one way or the other, so no job of this test outlives it. */
    static void downloadEnds(final DownloadTask t) throws Exception {
        // The download has ended when the manager is idle and the task's status is neither 0 nor
        // -1.
        runUntil("the download to end", () -> DownloadManager.isIdle() && t.getStatus() != 0 && t.getStatus() != -1);
    }

    /** Adds n apps "Extra Tool 1".. to the stand-in's catalog; cleanUp takes them out. */
    static void addApps(int n) {
        for (int i = 1; i <= n; i++) {
            StoreServer.App a = new StoreServer.App();
            // Each added app copies its date, intro, icon and size from the first catalog app; ids
            // run from 201 to 200 + n, so cleanUp's filter above 200 removes them all.
            StoreServer.App model = store.apps.get(0);
            a.id = 200 + i;
            a.packageName = "com.example.extra" + i;
            a.name = "Extra Tool " + i;
            a.versionCode = 1;
            a.versionName = a.date = model.date;
            a.group = "";
            a.intro = a.description = model.intro;
            a.icon = model.icon;
            a.size = model.size;
            store.apps.add(a);
        }
    }

    ListView recommended(MainActivity m) throws Exception {
        final View content = tab(m, 0);
        // The list appears only after the first page arrives; it is then laid out so that its rows
        // exist as children for getChildAt.
        runUntil("the recommended rows", () -> StartApp.firstList(content) != null);
        ListView list = StartApp.firstList(content);
        layout(list);
        return list;
    }

    static int rows(ListView list) {
        // The footer (the loading or retry hint) is not counted as a row.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Shows the last rows, as a scroll to the end does: binding them asks for the next page. */
    static void scrollToEnd(ListView list) {
        // Selecting the last row and laying the list out binds that row, which asks for the next
        // page.
        list.setSelection(rows(list) - 1);
        layout(list);
    }

    /** Lays the view out on a 480x800 screen, as the next frame after a change does. */
    static void layout(View v) {
        v.requestLayout();
        // Exact measure specs of 480 by 800 pixels, followed by layout, make the ListView create
        // and bind its visible children.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }
}
