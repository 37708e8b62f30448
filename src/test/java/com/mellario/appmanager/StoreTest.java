package com.mellario.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellario.net.HttpUtils;
import com.mellario.stub.StoreServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.Callable;

/**
 * Base of the Robolectric tests: starts the app-store stand-in and points the app's hosts at it
 * before the Application's onCreate runs, and lets the main looper run while the pool works.
 */
public abstract class StoreTest {

    protected static StoreServer store;

    @BeforeClass
    public static void startStore() throws Exception {
        store = StoreServer.start();
        // The fields are static and set before any test creates the Application, and every host
        // gets the same local server and port.
        HttpUtils.serverHost = HttpUtils.marketHost = HttpUtils.downloadHost = "127.0.0.1";
        HttpUtils.serverPort = HttpUtils.marketPort = HttpUtils.downloadPort = store.port();
    }

    @AfterClass
    public static void stopStore() {
        store.stop();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because Robolectric's looper clock does not advance on
        // its own here.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs whatever the pool posted to the main looper. The condition is checked
            // after that, so a condition that first holds on the last pass still succeeds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The pause gives the pool threads time to progress between passes.
            Thread.sleep(20);
        }
    }
}
