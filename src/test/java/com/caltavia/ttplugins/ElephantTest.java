/*
 * Checks how the Elephant service turns a TTID into the set of the user's installed apps. A
 * registration POST carries the TTID, and the answer marks apps as local. The same TTID again
 * within a session sends nothing, while a new session after a long pause sends again. The result
 * is stored, so a restarted host still knows it without the server, and an "anonymous" TTID sends
 * no request.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.elephant.TTPElephantImpl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElephantTest {
    /**
     * The registration path for the test app's package on the local server.
     */
    private static final String REGISTER = "/elephant/register/google/com.belroro.dessertdiy";

    @Test
    public void aTtidFetchesTheInstalledAppsOncePerSessionAndTheyOutliveARestart() throws Exception {
        TestHost host = new TestHost();
        host.configuration.remove("privacySettings"); // the TTIDs are handed in by hand here
        // The local server will list this package as installed in its answer.
        host.server.markInstalled("com.example.cakeshop");
        host.start();
        TTPElephantImpl elephant = (TTPElephantImpl) host.service(Elephant.class);
        host.lifecycle().onResume();

        elephant.onReceivedTTID("tt-1");
        await(() -> elephant.isLocalApp("com.example.cakeshop"));
        assertEquals("{\"ttId\":\"tt-1\"}", host.server.requests(REGISTER).get(0).body());
        // The host app's own package counts as local; a package the server did not list does not.
        assertTrue(elephant.isLocalApp("com.belroro.dessertdiy"));
        assertFalse(elephant.isLocalApp("com.example.pizzaparty"));

        elephant.onReceivedTTID("tt-1");
        // A fixed wait, since nothing is expected to happen and there is no condition to await.
        Thread.sleep(300);
        assertEquals(1, host.server.requests(REGISTER).size());

        // A new session fetches again.
        host.lifecycle().onPaused();
        // Idles 31 minutes of looper time while paused, so the next resume counts as a new
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        host.lifecycle().onResume();
        await(() -> host.server.requests(REGISTER).size() == 2);

        // With the server stopped, the restarted host answers from stored data.
        host.server.stop();
        host.start();
        assertTrue(host.service(Elephant.class).isLocalApp("com.example.cakeshop"));
    }

    @Test
    public void anAnonymousOrMissingTtidSendsNothing() throws Exception {
        TestHost host = new TestHost();
        host.configuration.remove("privacySettings");
        host.start();
        TTPElephantImpl elephant = (TTPElephantImpl) host.service(Elephant.class);
        host.lifecycle().onResume();
        elephant.onReceivedTTID("anonymous");
        // A fixed wait for the same reason: the check is that no request goes out.
        Thread.sleep(300);
        assertTrue(host.server.requests("/elephant/").isEmpty());
        assertFalse(elephant.isLocalApp("com.example.cakeshop"));
    }
}
