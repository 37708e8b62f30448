/*
 * Drives the APK manager tab end to end under Robolectric. Each test writes real APK files onto a
 * mounted external volume with the aapt tool and may register some packages as installed through
 * the shadow package manager. It then starts the splash screen and the main screen and waits until
 * the tab's scanner is done and both adapters (installed and not installed) hold the expected
 * counts. Assertions read the adapters' rows, the panels' count and size text, and the intents and
 * dialogs that row actions produce. Tab switches, card unmount and mount broadcasts, and package
 * add and remove broadcasts drive rescans and move rows between the panels.
 */
package com.mellario.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mellario.appmanager.activity.LogoActivity;
import com.mellario.appmanager.activity.MainActivity;
import com.mellario.appmanager.activity.listing.AppManagerTab;
import com.mellario.appmanager.adapter.ManageAppAdapter;
import com.mellario.appmanager.receiver.SdcardChangeReciver;
import com.mellario.appmanager.widget.TipDialog;
import com.mellario.receiver.PackageListener;
import com.mellario.receiver.PackageReciver;
import com.mellario.task.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab 2, the APK manager: the scan of storage for .apk files, the two panels and their actions.
 * The APKs are real ones, built by aapt (as the build does) and placed on a mounted volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkManagerTest extends StoreTest {

    /**
     * app and sd are set for every test by mountCard; main and tab are set only by openApkManager,
     * so a test must call it before it touches them.
     */
    private Context app;
    private File sd;
    private MainActivity main;
    private AppManagerTab tab;

    @Before
    public void mountCard() {
        app = RuntimeEnvironment.getApplication();
        sd = Environment.getExternalStorageDirectory();
        // Environment's state makes the card count as present for any code that checks the
        // external storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the same folder as a mounted volume with the shadow StorageManager, so lookups
        // made through the storage service also find the card at sd.
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
    }

    @After
    public void leaveTab() {
        // The tab's scanner stays a package listener until MainActivity ends; it ends with the test.
        PackageReciver.removeListener((PackageListener) SdcardChangeReciver.listener);
    }

    /** Builds an APK of the package at path (under the card), padded to about kb kilobytes. */
    static File apk(File path, String pkg, int version, String label, int kb) throws Exception {
        // A fresh temporary folder holds aapt's inputs for each build, so the manifests and
        // padding of different APKs never mix.
        File dir = Files.createTempDirectory("apk").toFile();
        FileOutputStream out = new FileOutputStream(new File(dir, "AndroidManifest.xml"));
        // The label becomes the row name the tab shows (for example "Quick Notes"), and
        // versionName is the version plus ".0", so 3 gives "3.0".
        out.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\">"
                + "<application android:label=\"" + label + "\"/></manifest>").getBytes("UTF-8"));
        out.close();
        new File(dir, "assets").mkdir();
        out = new FileOutputStream(new File(dir, "assets/pad.bin"));
        // kb * 1024 zero bytes, so 60 gives 61,440 bytes of padding; aapt's "-0 bin" stores .bin
        // files uncompressed, which keeps the APK close to that size and makes the row show
        // "60KB".
        out.write(new byte[kb * 1024]);
        out.close();
        // The parent folder (Download, DCIM or the app's own folder under the card) is created
        // first, so the path given to -F exists.
        path.getParentFile().mkdirs();
        // Runs in dir so the relative -M and -A paths resolve there; -f overwrites an earlier
        // file, and -I links against the framework resources at that fixed path.
        Process p = new ProcessBuilder("aapt", "package", "-f", "-0", "bin", "-M", "AndroidManifest.xml", "-A", "assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", path.getPath()).directory(dir).start();
        // A non-zero exit fails the test here with the message "aapt", instead of a later
        // assertion failing on a missing file.
        assertEquals("aapt", 0, p.waitFor());
        return path;
    }

    /** Installs the package as the system would, its APK kept apart from the card. */
    private void install(String pkg, int version) throws Exception {
        // The APK is built in its own temporary "data" folder, never under sd, so the card scan
        // cannot list the installed copy a second time; its label is the package name and its
        // padding is 1 KB.
        File apk = apk(new File(Files.createTempDirectory("data").toFile(), "base.apk"), pkg, version, pkg, 1);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        // With sourceDir set, the package manager reports the package as installed at this
        // versionCode and points to the separate file.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the app as the launcher does and waits for the first scan of tab 2 to list all rows. */
    private void openApkManager(final int installed, final int notInstalled) throws Exception {
        // The splash is built and resumed first; MainActivity is then built with the very intent
        // the splash started, so it receives whatever that intent carries.
        final Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        runUntil("the splash to hand over", () -> shadowOf(logo).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
        tab = main.getAppManagerTab();
        // The wait ends only when the scanner reports done and both counts match at the same time,
        // so every assertion starts from the complete listing.
        runUntil("the first scan", () -> AppManagerTab.scanner.isDone()
                && tab.installedAdapter.getCount() == installed && tab.notInstalledAdapter.getCount() == notInstalled);
    }

    /**
     * One "name size" string per row, in adapter order, for example "Quick Notes 60KB".
     */
    private static List<String> rows(ManageAppAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (DownloadTask t : adapter.getItems()) {
            rows.add(t.appName + " " + t.getSizeText());
        }
        return rows;
    }

    @Test
    public void scanListsBothPanelsWithSizesAndInstallsAnApk() throws Exception {
        File notes = apk(new File(sd, "Download/notes.apk"), "com.example.notes", 3, "Quick Notes", 60);
        apk(new File(sd, "Download/calc.apk"), "com.example.calc", 5, "Pocket Calculator", 40);
        install("com.example.calc", 5);
        // calc is installed and notes is not, so each panel expects exactly one row.
        openApkManager(1, 1);

        assertEquals("[Quick Notes 60KB]", rows(tab.notInstalledAdapter).toString());
        assertEquals("[Pocket Calculator 40KB]", rows(tab.installedAdapter).toString());
        // The not-installed panel's counter shows the number of rows in its adapter.
        assertEquals("1", tab.notInstalledPanel.countView.getText().toString());
        // The installed panel's size text is the clear_all_size string formatted with the panel's
        // total, which is 40KB here.
        assertEquals(app.getString(R.string.clear_all_size, "40KB"), tab.installedPanel.sizeView.getText().toString());
        // Installed files of more than 2 GB in all: 40 KB and twice 1.5 GB.
        List<DownloadTask> big = new ArrayList<DownloadTask>();
        // 1536 << 20 is 1,610,612,736 bytes (1.5 GB); two of them make 3,221,225,472 bytes, which
        // is past the int maximum of 2,147,483,647, so the panel total must be summed without
        // wrapping. The expected text holds 3072.0, the MB figure of the total.
        for (int i = 0; i < 2; i++) {
            big.add(new DownloadTask());
            big.get(i).totalBytes = 1536 << 20;
        }
        // Adding items updates the panel's size text straight away, because it is read on the next
        // line with no wait.
        tab.installedAdapter.addItems(big);
        String size = tab.installedPanel.sizeView.getText().toString();
        assertTrue(size, size.contains("3072.0"));
        // Both rows are removed again, so the later steps see only the rows that came from files.
        tab.installedAdapter.removeItem(big.get(0));
        tab.installedAdapter.removeItem(big.get(1));

        // The row's install button hands the file to the system installer.
        View row = tab.notInstalledAdapter.getView(0, null, tab.notInstalledPanel.list);
        row.findViewById(R.id.status_text).performClick();
        // The installer intent is the next activity started from main: ACTION_VIEW with the file
        // URI and the APK MIME type.
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(notes), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void scanDecidesInstalledByPackageNameAndSkipsWhatIsNoApk() throws Exception {
        // Installed at version 5, the file holds version 6: still the installed panel.
        install("com.example.calc", 5);
        // The file holds version 6 while version 5 is installed; it still lands in the installed
        // panel because the match uses only the package name.
        apk(new File(sd, "Download/calc6.apk"), "com.example.calc", 6, "Pocket Calculator", 40);
        // The package under test is itself installed in Robolectric's package manager, so this
        // file counts as the second installed row.
        apk(new File(sd, "Download/self.apk"), "com.mellario.appmanager", 1, "App Manager", 20);
        apk(new File(sd, "Download/torch.apk"), "com.example.torch", 2, "Torch", 20);
        // The expected count of two not-installed rows (Torch and Book Reader) leaves this file
        // under DCIM out of the listing.
        apk(new File(sd, "DCIM/clock.apk"), "com.example.clock", 3, "Alarm Clock", 20);
        // Only the first four bytes of a zip header, with no archive behind them; the scan must
        // pass over the file rather than list it or stop.
        Files.write(new File(sd, "Download/broken.apk").toPath(), new byte[] {'P', 'K', 0, 0});
        File own = apk(new File(sd, "mopo/sky-mpt-plus/reader.apk"), "com.example.reader", 6, "Book Reader", 10);
        // Of the six files, two are expected in each panel.
        openApkManager(2, 2);

        List<String> installed = rows(tab.installedAdapter);
        assertTrue(installed.toString(), installed.contains("Pocket Calculator 40KB") && installed.contains("App Manager 20KB"));
        List<String> notInstalled = rows(tab.notInstalledAdapter);
        assertTrue(notInstalled.toString(), notInstalled.contains("Torch 20KB") && notInstalled.contains("Book Reader 10KB"));
        // Files in the app's own folder are renamed to the task key.
        assertFalse(own.exists());
        // The new name is the package name without dots, "_" and the versionCode:
        // com.example.reader at version 6 gives comexamplereader_6.apk.
        assertTrue(new File(own.getParent(), "comexamplereader_6.apk").exists());
    }

    @Test
    public void rescanOnReturnToTheTabAndOnCardChangeFillsTheListsAgain() throws Exception {
        apk(new File(sd, "notes.apk"), "com.example.notes", 3, "Quick Notes", 60);
        openApkManager(0, 1);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Leaving the tab and later returning to it (tab 2) is what starts the rescan that picks
        // up the file written in between.
        tabs.setCurrentTab(0);

        apk(new File(sd, "Download/torch.apk"), "com.example.torch", 2, "Torch", 20);
        tabs.setCurrentTab(2);
        runUntil("the rescan", () -> tab.notInstalledAdapter.getCount() == 2 && AppManagerTab.scanner.isDone());
        // Once rows exist, the not-installed list is shown.
        assertEquals(View.VISIBLE, tab.notInstalledPanel.list.getVisibility());

        // The unmount broadcast carries the card's URI; the rows that came from the card are
        // dropped without a rescan.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd)));
        runUntil("the card's rows to go", () -> tab.notInstalledAdapter.getCount() == 0);
        // The file is deleted while the card is "unmounted", so the rescan after mounting finds
        // only Torch.
        new File(sd, "notes.apk").delete();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        runUntil("the rescan of the card", () -> tab.notInstalledAdapter.getCount() == 1 && AppManagerTab.scanner.isDone());
        assertEquals("[Torch 20KB]", rows(tab.notInstalledAdapter).toString());
        assertEquals(View.VISIBLE, tab.notInstalledPanel.list.getVisibility());

        // A cancel while the scan waits for its first batch to be shown ends the scan.
        apk(new File(sd, "Download/clock.apk"), "com.example.clock", 3, "Alarm Clock", 20);
        Thread.sleep(1100);
        // Switching away and back again starts a fresh scan, which now has Alarm Clock to report.
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(2);
        // Polls every 10 ms for up to 20 seconds until the scanner has message 1 queued; the
        // cancel then comes before that batch reaches the adapter, so the count stays 0.
        for (long end = System.currentTimeMillis() + 20000; !AppManagerTab.scanner.hasMessages(1)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        AppManagerTab.scanner.cancel();
        runUntil("the cancelled scan", () -> AppManagerTab.scanner.isDone());
        assertEquals(0, tab.notInstalledAdapter.getCount());
    }

    @Test
    public void installAndUninstallMoveTheRowBetweenThePanels() throws Exception {
        apk(new File(sd, "notes.apk"), "com.example.notes", 3, "Quick Notes", 60);
        openApkManager(0, 1);

        // The package is installed before the broadcast, so the receiver finds it in the package
        // manager when the row moves.
        install("com.example.notes", 3);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        runUntil("the row to move", () -> tab.installedAdapter.getCount() == 1);
        assertEquals(0, tab.notInstalledAdapter.getCount());

        // The package is removed before the broadcast for the same reason, and the row moves back
        // to the not-installed panel.
        shadowOf(app.getPackageManager()).deletePackage("com.example.notes");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        runUntil("the row to move back", () -> tab.notInstalledAdapter.getCount() == 1);
        assertEquals(0, tab.installedAdapter.getCount());
    }

    /** Long press on the first row, then "delete package" in its menu: the confirmation. */
    private static Dialog deleteFromMenu(ManageAppAdapter adapter, ListView list) {
        // A long press on row 0, with a freshly built row view, opens the row's menu as the latest
        // dialog.
        adapter.onItemLongClick(list, adapter.getView(0, null, list), 0, 0);
        ArrayList<View> found = new ArrayList<View>();
        // Finds the menu entry by its text in the dialog's window; if no view has that text,
        // found.get(0) throws and the test fails.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "删除安装包",
                View.FIND_VIEWS_WITH_TEXT);
        // Clicking the entry opens the confirmation, which then becomes the latest dialog.
        found.get(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteOneApkAndClearTheInstalledPanel() throws Exception {
        File notes = apk(new File(sd, "notes.apk"), "com.example.notes", 3, "Quick Notes", 60);
        final File calc = apk(new File(sd, "calc.apk"), "com.example.calc", 5, "Pocket Calculator", 40);
        install("com.example.calc", 5);
        openApkManager(1, 1);
        // The clear acts on the current tab.
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        runUntil("the rescan", () -> AppManagerTab.scanner.isDone()
                && tab.installedAdapter.getCount() == 1 && tab.notInstalledAdapter.getCount() == 1);

        // A confirmation closed with Back, then long press, "delete package" in the menu, and
        // confirm: the confirmation names the app it deletes.
        deleteFromMenu(tab.installedAdapter, tab.installedPanel.list).cancel();
        Dialog confirm = deleteFromMenu(tab.notInstalledAdapter, tab.notInstalledPanel.list);
        assertEquals("Quick Notes", ((TextView) confirm.findViewById(R.id.titileText)).getText().toString());
        // The left button confirms: the file is gone and the row is removed before the next line,
        // with no wait.
        confirm.findViewById(TipDialog.leftButtonId).performClick();
        assertFalse(notes.exists());
        assertEquals(0, tab.notInstalledAdapter.getCount());

        // "Clear" deletes the files of the installed panel; the apps stay installed.
        tab.clearButton.performClick();
        // Clear opens its own confirmation, and the left button confirms it as well.
        confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(TipDialog.leftButtonId).performClick();
        assertEquals(0, tab.installedAdapter.getCount());
        // The adapter is empty at once, but the file is removed later, so the test waits for the
        // file rather than asserting it.
        runUntil("the file to go", () -> !calc.exists());
    }
}
