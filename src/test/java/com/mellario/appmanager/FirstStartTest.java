/*
 * Runs LogoActivity twice under Robolectric and checks that the broadcasts sent across both
 * launches hold exactly one install-shortcut request, named after the app and opening LogoActivity
 * with ACTION_MAIN. It then runs ApkCopyThread with external storage mounted and checks that no
 * bundled-APK directory was written.
 */
package com.mellario.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.mellario.appmanager.activity.LogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends StoreTest {

    @Test
    public void shortcutIsAskedForOnceAndNoApkIsCopied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launch from the shortcut source only asks for the shortcut and closes.
        Intent fromSource = new Intent(app, LogoActivity.class).putExtra("source", "2_zhushou_");
        // A launch carrying the "source" extra must already be finishing when setup returns.
        assertTrue(Robolectric.buildActivity(LogoActivity.class, fromSource).setup().get().isFinishing());
        // A second, ordinary launch: because the count below covers both launches, starting again
        // must not send another request.
        Robolectric.buildActivity(LogoActivity.class).setup();
        List<Intent> asked = new ArrayList<Intent>();
        // Only broadcasts with the launcher's install-shortcut action are counted, so other
        // broadcasts the app sends do not change the count.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                asked.add(sent);
            }
        }
        assertEquals(1, asked.size());
        assertEquals(app.getString(R.string.app_name), asked.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = asked.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());

        // The copy of bundled APKs to the card: the app ships none, so nothing is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // run() is called directly instead of start(), so the copy ends on the test thread before
        // the existence check below.
        new ApkCopyThread((AppManagerApplication) app).run();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mopo/sky-mpt-plus").exists());
    }
}
