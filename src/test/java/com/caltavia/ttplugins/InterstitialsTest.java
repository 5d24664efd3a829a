/*
 * Covers interstitials at two levels. The first test runs the whole service through TestHost: it
 * waits for an ad to cache, shows it at a named location, checks the PAUSE/RESUME popup pair and
 * the revenue message to Unity, and then drives remote configuration through disable, waterfall
 * and re-enable. The second builds InterstitialConfig directly from a configuration made by
 * RewardedAdsTest.configured and compares describeMode() after local settings and after each
 * remote update. It covers falling back to local values, clamping of the preload count and the
 * several ways to disable.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.RewardedAdsTest.configured;
import static com.caltavia.ttplugins.RewardedAdsTest.unity;
import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.interstitials.InterstitialConfig;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {

    @Test
    public void anInterstitialIsCachedShownAtALocationPaysUnityAndFollowsRemoteConfig() throws Exception {
        UnityPlayer.messages.clear();
        TestHost host = new TestHost();
        host.start();
        List<String> popups = new CopyOnWriteArrayList<>();
        ((TTPPopupNotifier) host.service(PopupNotifier.class)).addPopupListener((action, source) -> popups.add(action + " " + source));
        TTPInterstitialImpl inter = (TTPInterstitialImpl) host.service(Interstitials.class);
        await(inter::isReady);

        assertTrue(inter.show("level-end"));
        await(() -> popups.size() == 2);
        assertEquals(List.of("{\"revenue\":0.001}"), unity("OnInterstitialRevenueReceived"));
        assertEquals(List.of("PAUSE TTPInterstitialImpl", "RESUME TTPInterstitialImpl"), popups);
        assertTrue(ShadowLog.getLogsForTag("TTPInterstitialAd").stream().anyMatch(l -> l.msg.equals("onAdShown:location=level-end")));

        // "disable" as the key drops the cached ad at once, so isReady is false without waiting.
        inter.onRemoteConfigReady(new JSONObject().put("interstitialsAdMobKey", "disable"));
        assertFalse(inter.isReady());
        assertFalse(inter.show("level-end"));
        // The empty waterfall entry is dropped, so only "second" remains, as the logged
        // configuration line confirms.
        inter.onRemoteConfigReady(new JSONObject().put("interMode", "waterfall").put("interstitialWaterfall", new JSONArray().put("").put("second")));
        await(inter::isReady);
        assertTrue(ShadowLog.getLogsForTag("TTPInterstitialImpl").stream().anyMatch(l -> l.msg.equals("configuration = waterfall with: [second]")));

        // A load that a disable overtakes queues no ad: the next enable loads anew.
        JSONObject disable = new JSONObject().put("interstitialsAdMobKey", "disable");
        inter.onRemoteConfigReady(disable);
        inter.onRemoteConfigReady(new JSONObject().put("interMode", "single"));
        inter.onRemoteConfigReady(disable);
        // Runs whatever the enable queued on the main looper while the second disable already
        // stands.
        shadowOf(Looper.getMainLooper()).idle();
        inter.onRemoteConfigReady(new JSONObject().put("interMode", "single"));
        // Right after this enable nothing is cached, so a new load must finish first.
        assertFalse(inter.isReady());
        await(inter::isReady);
        host.server.stop();
    }

    @Test
    public void interstitialConfigResolvesRemoteOverLocalWithFallbacksClampingAndDisable() throws Exception {
        JSONObject local = new JSONObject().put("interstitialsAdMobKey", "l").put("interMode", "waterfall");
        // A configuration without a key means disabled.
        assertEquals("disabled", new InterstitialConfig(configured("interstitials", new JSONObject())).describeMode());
        // Uses a copy, because local is changed further down.
        assertEquals("singleCaching with key: l", new InterstitialConfig(configured("interstitials", new JSONObject(local.toString()))).describeMode());
        // A preload count of 8 is reported as 5, the upper clamp.
        assertEquals("preloadCaching with key: l and numOfAds: 5", new InterstitialConfig(configured("interstitials",
                new JSONObject().put("interstitialsAdMobKey", "l").put("interMode", "preloadCaching").put("admobInterPreloadNumOfAds", 8))).describeMode());

        // Empty waterfall entries are dropped, so "a", "" and "b" give [a, b].
        InterstitialConfig config = new InterstitialConfig(configured("interstitials", local.put("interstitialWaterfall", new JSONArray().put("a").put("").put("b"))));
        assertEquals("waterfall with: [a, b]", config.describeMode());
        // Each row pairs a remote config with the mode it must give. Every update is resolved
        // against the local settings rather than earlier rows: the second row falls back to key l
        // after the first set r. An all-empty waterfall falls back to local [a, b], a count of 0
        // is raised to 1, a missing count gives 3, an empty or "disable" key or disableAds
        // disables, and null restores the local settings.
        String[][] remote = {
            {"{\"interMode\":\"single\",\"interstitialsAdMobKey\":\"r\"}", "singleCaching with key: r"},
            {"{\"interMode\":\"single\"}", "singleCaching with key: l"},
            {"{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"c\"]}", "waterfall with: [c]"},
            {"{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"\"]}", "waterfall with: [a, b]"},
            {"{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":0}", "preloadCaching with key: l and numOfAds: 1"},
            {"{\"interMode\":\"preloadCaching\"}", "preloadCaching with key: l and numOfAds: 3"},
            {"{\"interstitialsAdMobKey\":\"disable\"}", "disabled"},
            {"{\"interstitialsAdMobKey\":\"\"}", "disabled"},
            {"{\"disableAds\":true}", "disabled"},
            {null, "waterfall with: [a, b]"},
        };
        for (String[] c : remote) {
            config.onRemoteConfigUpdate(c[0] == null ? null : new JSONObject(c[0]));
            // The remote JSON is the failure message, so a failure names its row.
            assertEquals(c[0], c[1], config.describeMode());
        }
        InterstitialConfig preload = new InterstitialConfig(configured("interstitials", new JSONObject().put("interstitialsAdMobKey", "l").put("interMode", "preloadCaching")));
        // A remote waterfall without a list, over a preload local configuration, ends as single
        // caching with the local key.
        preload.onRemoteConfigUpdate(new JSONObject().put("interMode", "waterfall"));
        assertEquals("singleCaching with key: l", preload.describeMode());
    }
}
