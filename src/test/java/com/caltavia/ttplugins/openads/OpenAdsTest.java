/*
 * Tests open ads shown at app start and when the app comes back from the background. Each show is
 * wrapped in loading-screen messages to Unity or, for a host without Unity, local broadcasts. The
 * start helper waits for mediation to be up and then idles once, so the first load is answered.
 * comeBack replays a return from the background as pause, stop, start, resume. openAdMessages
 * drops every message unrelated to open ads or the loading screen.
 */
package com.caltavia.ttplugins.openads;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltavia.ttplugins.TestHost;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OpenAdsTest {
    /**
     * The order of messages for one successful show: loading screen up, ad shown, loading screen
     * closed with true, ad closed.
     */
    private static final List<String> SHOW = List.of("TTPluginsGameObject.ShowLoadingScreen ",
            "TTPluginsGameObject.OnOpenAdShown ", "TTPluginsGameObject.CloseLoadingScreen {\"result\":true}",
            "TTPluginsGameObject.OnOpenAdClosed ");

    @Before
    public void clearMessages() {
        UnityPlayer.messages.clear();
    }

    /** Starts the plug-ins and runs the main looper until the mediation is up and its loads answered. */
    private static TTPAppLifeCycleMgr start(TestHost host) throws Exception {
        host.start();
        await(() -> host.service(TTPAdProvider.class).isMediationInitiated());
        // One more idle runs the load callbacks posted after mediation init.
        shadowOf(Looper.getMainLooper()).idle();
        return host.lifecycle();
    }

    private static List<String> openAdMessages() {
        List<String> messages = new ArrayList<>(UnityPlayer.messages);
        // Keeps only loading-screen and open-ad messages, so messages from the other services do
        // not break the list comparison.
        messages.removeIf(message -> !message.matches(".*(LoadingScreen|OpenAd).*"));
        return messages;
    }

    private static void comeBack(TTPAppLifeCycleMgr lifecycle) {
        lifecycle.onPaused();
        lifecycle.onStop();
        // The onStart before onResume is what marks a return from the background; the plain pause
        // and resume later in the first test shows no ad.
        lifecycle.onStart(null);
        lifecycle.onResume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAppStartShowsTheLoadedAdAndTheNextOneIsCached() throws Exception {
        TestHost host = new TestHost();
        TTPAppLifeCycleMgr lifecycle = start(host);
        // The first resume after start counts as an app start and shows the ad loaded during
        // start.
        lifecycle.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SHOW, openAdMessages());

        UnityPlayer.messages.clear();
        comeBack(lifecycle);
        assertEquals(SHOW, openAdMessages());

        // A plain resume, with no onStart before it, shows nothing.
        UnityPlayer.messages.clear();
        lifecycle.onPaused();
        lifecycle.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(openAdMessages().isEmpty());

        // An ad that fails to show closes the loading screen with a false result.
        host.service(TTPOpenAdsImpl.class).onShowFailed("not shown");
        assertEquals(List.of("TTPluginsGameObject.CloseLoadingScreen {\"result\":false}"), openAdMessages());
    }

    @Test
    public void offlineNothingLoadsUntilTheConnectionReturns() throws Exception {
        TestHost host = new TestHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info to put back later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes the device look offline from the moment the host
        // starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        TTPAppLifeCycleMgr lifecycle = start(host);
        lifecycle.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(openAdMessages().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The CONNECTIVITY_ACTION broadcast tells listeners the connection changed; after that,
        // the next return from the background shows an ad.
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        comeBack(lifecycle);
        assertEquals(SHOW, openAdMessages());
    }

    @Test
    public void anAndroidHostGetsLocalBroadcasts() throws Exception {
        TestHost host = new TestHost();
        host.configuration.remove("unity");
        host.configuration.remove("rewardedAds");
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("showLoadingScreen");
        filter.addAction("closeLoadingScreen");
        filter.addAction("onClosed");
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appends the result extra when present, so the list reads, for example,
                // "closeLoadingScreen true".
                received.add(intent.getAction() + (intent.hasExtra("result") ? " " + intent.getBooleanExtra("result", false) : ""));
            }
        }, filter);
        start(host).onResume();
        shadowOf(Looper.getMainLooper()).idle();
        // The filter covers only these three actions, so a successful show gives exactly these
        // three broadcasts, in this order.
        assertEquals(List.of("showLoadingScreen", "closeLoadingScreen true", "onClosed"), received);
        host.service(TTPOpenAdsImpl.class).onShowFailed("not shown");
        shadowOf(Looper.getMainLooper()).idle();
        // The failed show adds a fourth broadcast, closing the loading screen with false.
        assertEquals("closeLoadingScreen false", received.get(3));
    }
}
