/*
 * Checks that starting the host builds one service for each configuration section present and
 * passes lifecycle calls on to those services. Each test builds a fresh TestHost and may drop a
 * key from its JSON configuration before start. It then reads services back from the manager's
 * service map and drives the lifecycle manager directly. The session test records the state given
 * to a registered optional listener across quick resume/pause cycles and one long idle gap.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.ecpm.TTPEcpmService;
import com.caltavia.ttplugins.elephant.TTPElephantImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesTheConfiguredServicesAndForwardsTheLifecycle() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // instanceof checks both that the service exists and which class implements it; a null
        // service fails too, because instanceof is false for null.
        assertTrue(host.service(ECPMService.class) instanceof TTPEcpmService);
        assertTrue(host.service(Elephant.class) instanceof TTPElephantImpl);

        // The resume is what sends the eCPM service to the local server; await idles the main
        // looper until exactly one request to that path has been recorded.
        host.lifecycle().onResume();
        await(() -> host.server.requests("/ecpms/google/com.belroro.dessertdiy").size() == 1);
    }

    @Test
    public void aMissingSectionCreatesNoService() throws Exception {
        TestHost host = new TestHost();
        // The key must be removed before start, because start receives this same JSONObject.
        host.configuration.remove("elephant");
        host.start();
        assertNull(host.service(Elephant.class));
    }

    @Test
    public void resumesTellAppStartReturnAndNewSessionApart() throws Exception {
        TestHost host = new TestHost();
        host.start();
        List<TTPSessionMgr.SessionState> states = new ArrayList<>();
        host.lifecycle().register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                states.add(sessionState);
            }
        });
        TTPSessionMgr sessionMgr = host.service(TTPSessionMgr.class);
        // Expected trace: the first resume gives APP_START, a resume after a short pause gives
        // RESUME, and a resume after 31 idle minutes gives NEW_SESSION.
        host.lifecycle().onResume();
        host.lifecycle().onPaused();
        host.lifecycle().onResume();
        host.lifecycle().onPaused();
        // Advances the main looper's clock by 31 minutes and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        host.lifecycle().onResume();

        assertEquals(List.of(TTPSessionMgr.SessionState.APP_START, TTPSessionMgr.SessionState.RESUME,
                TTPSessionMgr.SessionState.NEW_SESSION), states);
        // Two sessions: the app start and the one after the gap; the quick pause and resume did
        // not open a new one.
        assertEquals(2, sessionMgr.getSessionNumber());
    }
}
