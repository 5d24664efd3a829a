/*
 * Bundles one test fixture: a local server, a Robolectric Activity and the JSON configuration that
 * Host builds around the server's base URL. start passes the Activity and configuration to
 * Host.start and keeps the returned manager. Tests edit configuration between construction and
 * start. service and lifecycle only work after start, because manager is null before then.
 */
package com.caltavia.ttplugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import example.Host;
import localserver.LocalServer;

/** A game Activity, the local server and the plug-ins started as the example host starts them. */
public final class TestHost {
    /**
     * Field initializers run before the constructor body, so the server already exists when the
     * configuration is built from its base URL.
     */
    public final LocalServer server = LocalServer.start();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final JSONObject configuration;
    public TTPServiceManager manager;

    public TestHost() throws Exception {
        configuration = Host.configuration(server.baseUrl());
    }

    public TTPServiceManager start() {
        manager = Host.start(activity, configuration);
        return manager;
    }

    public <T> T service(Class<T> key) {
        return manager.getServiceMap().getService(key);
    }

    public TTPAppLifeCycleMgr lifecycle() {
        return service(TTPAppLifeCycleMgr.class);
    }

    /** Runs main-looper tasks until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper, then sleeps 20 ms so work on other threads can post its
        // results.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks the condition once more, so a condition that becomes true right at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
