/*
 * Gives every Robolectric test a fresh replacement backend, started before each test and stopped
 * after it. It also provides helpers that pump the paused main looper while real HTTP replies
 * arrive on other threads. Tests call the server directly through call, and watch the app through
 * nextActivity and the waiting helpers.
 */
package library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Starts the replacement backend on host_url's port for each test and runs the main looper
 * while the app's requests travel over real HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The app reaches the server at this address, so the port must match the one started below.
     */
    protected static final String HOST = "http://localhost:" + BackendServer.DEFAULT_PORT + "/";

    @Before
    public void startServer() {
        // An installed app is signed; Robolectric's package has no signature until the host gives one.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Gives the package one signature; code that reads the app's signatures would otherwise
        // find none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature("00")};
        // A new server for each test keeps state from leaking between tests.
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        BackendServer.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers queued callbacks, including network replies,
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the last
            // moment still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the given wall-clock time, as the app's timers and requests run meanwhile. */
    protected static void runLooperFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // idle runs only what is due now; the sleep lets wall-clock delays come due between
            // passes.
            Thread.sleep(50);
        }
    }

    /** Fails unless the referent can be collected: nothing the app keeps running holds it. */
    protected static void assertCollected(java.lang.ref.WeakReference<?> left) throws Exception {
        // Up to 20 collections, 50 ms apart, give the collector about a second before the referent
        // is judged to be held.
        for (int i = 0; i < 20 && left.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        org.junit.Assert.assertNull(left.get());
    }

    /** The activity the app started last, as the system would have it. */
    protected static Class<?> nextActivity() {
        // peek leaves the intent in place, so a following getNextStartedActivity still sees it.
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /** A call to the replacement server, as the rider's app or a test would make it. */
    protected static String call(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HOST + pathAndQuery).openConnection();
        // From status 400 on, the error stream is read, so a test gets the server's error body
        // instead of an exception.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
