/*
 * Gives the Robolectric tests a common setup and shared helpers. Backend starts before every test,
 * ahead of any subclass @Before. until keeps real threads and the paused main looper moving
 * together. scripts and logs read back what the app wrote to ShadowLog.
 */
package com.nornevan.chengmainews;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** What the tests share: the backend stand-in, and waiting on work that lands on the main looper. */
public abstract class AppTest {
    @Before
    public void startBackend() throws Exception {
        // JUnit runs a superclass @Before first, so subclass setup can already reach Backend.
        Backend.start();
    }

    /** Runs the main looper, a second of its clock for each 100 ms of real time, until done or 20 s. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps so worker threads can progress, then advances the looper clock so that
        // posted and delayed main-thread work runs. After 200 rounds it returns without failing
        // and leaves the caller's asserts to report.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The scripts the page was asked to run (the engine stand-in logs them). */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only entries tagged WebView count, and they are kept in the order they were logged.
            if (item.tag.equals("WebView")) {
                scripts.add(item.msg);
            }
        }
        return scripts;
    }

    /**
     * Returns the rest of every message that starts with prefix: "--------{…}" with prefix
     * "--------" gives "{…}". An empty prefix returns every message, and entries with a null
     * message are skipped.
     */
    protected static List<String> logs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }
}
