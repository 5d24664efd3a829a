/*
 * Robolectric tests for rewarded ads, in three groups. Full-host tests start a TTPServiceManager,
 * optionally with game-supplied services, and follow a show through the messages collected in
 * UnityPlayer.messages and the popup pause and resume events. Unit tests build
 * TTPRewardedAdsServiceImpl directly on proxies made by fake, whose boolean answers come from the
 * answers map and whose calls are logged in calls. The last test checks how RewardedAdsConfig
 * merges local and remote settings. setUp and tearDown reset static state that would otherwise
 * carry over between tests: the Unity message list, the paid value and the background revenue
 * callback.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.caltavia.ttplugins.rewardedads.BackgroundRevenueRegistrar;
import com.caltavia.ttplugins.rewardedads.RewardedAdsConfig;
import com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.StandInAds;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * Saved so that tearDown can restore the static StandInAds.paidValue, which one test replaces.
     */
    private static final AdValue PAID = StandInAds.paidValue;
    private final List<String> popups = new CopyOnWriteArrayList<>();
    /** What the fakes answer: the game's popup manager allows shows, the rest is as each test sets it. */
    private final Map<String, Boolean> answers = new HashMap<>(Map.of("shouldShow", true, "showAsRVBackfill", true));
    /**
     * Each proxied call is logged as "name [args]", or as the bare name when there are no
     * arguments; the table test filters this log for show calls.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // UnityPlayer.messages is static, so it is cleared here; otherwise the counts in one test
        // would include messages from earlier tests.
        UnityPlayer.messages.clear();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        StandInAds.paidValue = PAID;
        // The callback is static, so it is cleared here; otherwise the callback registered by one
        // test would still receive events in the next.
        TTPRewardedAdsServiceImpl.setBackgroundRevenueCallback(null);
        host.server.stop();
    }

    /** The payloads Unity got under that message name. */
    static List<String> unity(String method) {
        // Messages are stored as "TTPluginsGameObject.<method> <payload>". The trailing space
        // keeps a name from matching a longer one that begins the same way, and a message that
        // ends right after the space yields an empty payload, as OnRewardedAdsShown does.
        String prefix = "TTPluginsGameObject." + method + " ";
        return UnityPlayer.messages.stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length())).collect(Collectors.toList());
    }

    /** Records each call; boolean methods answer from answers (false when absent). */
    private <T> T fake(Class<T> type, Object provided) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods are answered here: equals by identity, hashCode as 0 and toString as
            // the interface's simple name, so these calls are not logged.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            // A method returning a rewarded provider hands back provided without logging the call;
            // this is how fakeService nests the RV provider fake inside the ad provider fake.
            if (method.getReturnType() == TTPRewardedAdsProvider.class) return provided;
            calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            // A boolean method the test never set answers false; any other return type gets null.
            return method.getReturnType() == boolean.class ? answers.getOrDefault(method.getName(), false) : null;
        }));
    }

    /** Starts as the host does, the game's own services (key, service, ...) added first. */
    @SuppressWarnings("unchecked")
    private void start(Object... gameServices) {
        // A fresh manager is built instead of calling host.start(), so that game services can be
        // registered before start.
        host.manager = new TTPServiceManager(host.activity, host.configuration);
        // gameServices alternates interface class and implementation and is read two entries at a
        // time, so its length must be even.
        for (int i = 0; i < gameServices.length; i += 2) {
            host.manager.getServiceMap().addService((Class<Object>) gameServices[i], gameServices[i + 1]);
        }
        host.manager.start();
        ((TTPPopupNotifier) host.service(PopupNotifier.class)).addPopupListener((action, source) -> popups.add(action + " " + source));
    }

    @Test
    public void aRewardedAdIsCachedShownRewardedAndClosedWithItsIlrdWhilePopupsPause() throws Exception {
        start();
        RewardedAds rv = host.service(RewardedAds.class);
        // Before an ad has been cached, show returns false.
        assertFalse(rv.show("shop"));
        await(rv::isReady);
        assertEquals("{\"loaded\":true}", unity("OnRewardedAdsReady").get(0));

        assertTrue(rv.show("shop"));
        await(() -> unity("OnRewardedAdsClosed").size() == 1);
        // The shown message carries an empty payload.
        assertEquals(List.of(""), unity("OnRewardedAdsShown"));
        JSONObject closed = new JSONObject(unity("OnRewardedAdsClosed").get(0));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("shop", closed.getString("location"));
        // The close payload carries the ad's revenue, 0.001, which is also sent on its own in
        // OnRewardedAdsRevenueReceived.
        assertEquals(0.001, closed.getDouble("revenue"), 1e-9);
        assertEquals(List.of("{\"revenue\":0.001}"), unity("OnRewardedAdsRevenueReceived"));
        // The show pauses popups once and resumes them once, with the rewarded service named as
        // the source.
        assertEquals(List.of("PAUSE TTPRewardedAdsServiceImpl", "RESUME TTPRewardedAdsServiceImpl"), popups);
    }

    @Test
    public void aDisabledKeyMakesTheServiceNotReady() throws Exception {
        start();
        RewardedAds rv = host.service(RewardedAds.class);
        await(rv::isReady);
        ((RemoteConfig.Listener) rv).onRemoteConfigReady(new JSONObject().put("rewardedAdsAdMobKey", "disable"));
        // A remote key of "disable" turns the service off even though an ad was already cached.
        assertFalse(rv.isReady());
        assertFalse(rv.show("shop"));
    }

    @Test
    public void withTheGamesRemoteConfigTheModeWaitsForItAndPreloadsTheClampedCount() throws Exception {
        // With isEnabled answering true, the game's remote config is in use, and the rewarded mode
        // waits for onRemoteConfigReady.
        answers.put("isEnabled", true);
        start(RemoteConfig.class, fake(RemoteConfig.class, null));
        RewardedAds rv = host.service(RewardedAds.class);
        await(() -> host.service(TTPAdProvider.class).isMediationInitiated());
        // Readiness is checked after a pause, so that a load started without the remote config
        // would have had time to finish.
        Thread.sleep(300);
        assertFalse(rv.isReady());

        ((RemoteConfig.Listener) rv).onRemoteConfigReady(new JSONObject().put("rvMode", "preloadCaching").put("admobRvPreloadNumOfAds", 0));
        await(rv::isReady);
        // A preload count of 0 is clamped up to 1, as the log line shows.
        assertTrue(ShadowLog.getLogsForTag("TTPRewardedVideoManagerImpl").stream().anyMatch(l -> l.msg.endsWith("preloadNumOfAds = 1")));
    }

    @Test
    public void withBackfillOnAnInterstitialStandsInAndMaxValuePicksTheHigherRevenue() throws Exception {
        answers.put("isEnabled", true);
        answers.put("interBackfillEnabled", true);
        // The game's remote config holds both services back until each is told.
        start(PopupMgr.class, fake(PopupMgr.class, null), RemoteConfig.class, fake(RemoteConfig.class, null));
        RewardedAds rv = host.service(RewardedAds.class);
        TTPInterstitialImpl inter = (TTPInterstitialImpl) host.service(Interstitials.class);
        // Only the interstitial is released here. The rewarded service has not yet been told its
        // config, so the first show comes from the interstitial backfill.
        inter.onRemoteConfigReady(null);
        await(rv::isReady);

        assertTrue(rv.show("shop"));
        await(() -> unity("OnRewardedAdsClosed").size() == 1);
        JSONObject closed = new JSONObject(unity("OnRewardedAdsClosed").get(0));
        assertTrue(closed.getBoolean("shouldReward"));
        assertEquals("TTP_INTER_RV_BACKFILL", closed.getString("interstitialRvMode"));
        assertEquals(List.of(""), unity("OnRewardedAdsShown"));

        // Max value: the RV shows while its revenue is unknown, then the interstitial's 0.001 beats 0.0005.
        answers.put("interBackfillEnabled", false);
        answers.put("interBackfillMaxValueEnabled", true);
        // 500 micros is 0.0005 USD, which is below the interstitial's 0.001.
        StandInAds.paidValue = new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 500L);
        ((RemoteConfig.Listener) rv).onRemoteConfigReady(null);
        // Now the rewarded service is released too, and its own RV loads.
        await(rv::isReady);
        assertTrue(rv.show("shop"));
        // The RV's revenue is unknown on this show, so the RV itself shows as REWARDED_ADS; the
        // wait then holds until both ads are ready again.
        await(() -> unity("OnRewardedAdsClosed").size() == 2 && rv.isReady() && inter.isReadyAsRVBackfill());
        assertEquals("REWARDED_ADS", new JSONObject(unity("OnRewardedAdsClosed").get(1)).getString("adType"));
        // With the RV's revenue now known as 0.0005, the interstitial's higher revenue wins this
        // show.
        assertTrue(rv.show("shop"));
        await(() -> unity("OnRewardedAdsClosed").size() == 3);
        assertEquals("TTP_INTER_RV_BACKFILL_MAX_VALUE", new JSONObject(unity("OnRewardedAdsClosed").get(2)).getString("interstitialRvMode"));
    }

    @Test
    public void theBackgroundRevenueCallbackGetsEachPaidEventsIlrd() throws Exception {
        List<String> paid = new CopyOnWriteArrayList<>();
        // Registered before start; each paid event delivers its ILRD as a JSON string, including
        // the location.
        new BackgroundRevenueRegistrar().setBackgroundRevenueCallback(paid::add);
        start();
        RewardedAds rv = host.service(RewardedAds.class);
        await(rv::isReady);
        rv.show("shop");
        await(() -> paid.size() == 1);
        assertEquals("shop", new JSONObject(paid.get(0)).getString("location"));
    }

    /** A rewarded service on fake providers: the RV and the interstitial ready as the test says. */
    private TTPRewardedAdsServiceImpl fakeService(List<String> unityMessages) throws Exception {
        // Only configuration, app info, ad provider, popup manager and Unity messenger are
        // registered, and Unity messages go to the caller's list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTPServiceManager.ServiceMap map = new TTPServiceManager.ServiceMap();
        map.addService(TTPConfiguration.class, new TTPConfiguration(new JSONObject().put("rewardedAds", new JSONObject().put("rewardedAdsAdMobKey", "rv"))));
        map.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        // The RV provider fake answers loaded from answers, and the interstitial fake answers
        // isReadyAsRVBackfill, so each case sets both readinesses through the map.
        map.addService(TTPAdProvider.class, fake(TTPAdProvider.class, fake(TTPRewardedAdsProvider.class, null)));
        map.addService(PopupMgr.class, fake(PopupMgr.class, null));
        map.addService(TTPUnityMessenger.class, (method, payload) -> unityMessages.add(method + " " + payload));
        TTPRewardedAdsServiceImpl service = new TTPRewardedAdsServiceImpl(map, null);
        service.setInterstitialService(fake(Interstitials.class, null));
        return service;
    }

    @Test
    public void eachBackfillModeDecidesReadinessAndWhatShows() throws Exception {
        // backfill, max value, RV ready, inter ready, inter revenue, RV revenue -> ready, what shows
        Object[][] cases = {
            {false, false, true, true, null, null, true, "show [shop]"},
            {false, false, false, true, null, null, false, "nothing"},
            {true, false, true, true, null, null, true, "show [shop]"},
            {true, false, false, true, null, null, true, "showAsRVBackfill [shop, TTP_INTER_RV_BACKFILL]"},
            {true, false, false, false, null, null, false, "nothing"},
            {false, true, true, true, 0.002, 0.001, true, "showAsRVBackfill [shop, TTP_INTER_RV_BACKFILL_MAX_VALUE]"},
            {false, true, true, false, 0.002, 0.001, true, "show [shop]"},
            {false, true, true, true, 0.001, 0.002, true, "show [shop]"},
            {false, true, false, true, 0.002, null, false, "nothing"},
            {false, true, false, true, 0.002, 0.001, false, "showAsRVBackfill [shop, TTP_INTER_RV_BACKFILL_MAX_VALUE]"},
            {true, true, true, true, 0.002, 0.001, true, "showAsRVBackfill [shop, TTP_INTER_RV_BACKFILL_MAX_VALUE]"},
            {true, true, false, true, 0.001, 0.002, true, "showAsRVBackfill [shop, TTP_INTER_RV_BACKFILL]"},
            {true, true, true, true, 0.001, 0.002, true, "show [shop]"},
        };
        for (Object[] c : cases) {
            // Each case gets a new service, so revenue fed in earlier cases cannot affect it.
            TTPRewardedAdsServiceImpl service = fakeService(new ArrayList<>());
            answers.put("interBackfillEnabled", (Boolean) c[0]);
            answers.put("interBackfillMaxValueEnabled", (Boolean) c[1]);
            answers.put("loaded", (Boolean) c[2]);
            answers.put("isReadyAsRVBackfill", (Boolean) c[3]);
            // Revenue is fed only when the case gives it. For example, with max value on, the RV
            // not ready, the interstitial ready at 0.002 and no RV revenue, the result is not
            // ready and nothing shows; the next case adds RV revenue 0.001 and shows the
            // interstitial, although isReady is still false.
            if (c[4] != null) service.onInterRevenueReceived((Double) c[4]);
            if (c[5] != null) service.onAdRevenueReceived((Double) c[5]);
            // Cleared after setup, so only the calls made by isReady and show are inspected.
            calls.clear();
            String name = Arrays.toString(c);
            assertEquals(name, c[6], service.isReady());
            boolean shown = service.show("shop");
            // The prefix "show" matches both show and showAsRVBackfill; only the first such call
            // is compared.
            List<String> shows = calls.stream().filter(s -> s.startsWith("show")).collect(Collectors.toList());
            assertEquals(name, c[7], shows.isEmpty() ? "nothing" : shows.get(0));
            // show returns true exactly when one of the fakes received a show call.
            assertEquals(name, !shows.isEmpty(), shown);
        }
    }

    @Test
    public void theRewardAndIlrdOfOneAdNeverReachTheNextClose() throws Exception {
        List<String> messages = new ArrayList<>();
        TTPRewardedAdsServiceImpl service = fakeService(messages);
        // A reward before onAdShown does not count: the second ad gets its reward only before
        // being shown, and it closes with shouldReward false and without the first ad's revenue.
        service.onUserEarnedReward(1, "coins", "admob");
        service.onAdShown("admob", "shop");
        service.onILRD(new JSONObject().put("revenue", 0.001));
        service.onUserEarnedReward(1, "coins", "admob");
        service.onAdClosed("admob", "shop");
        service.onUserEarnedReward(1, "coins", "admob");
        service.onAdShown("admob", "shop");
        service.onAdClosed("admob", "shop");
        service.onAdShown("admob", "shop");
        // A failed show still sends a close, with shouldReward false.
        service.onAdFailedToShow("admob", "error", "shop");
        assertEquals(List.of("OnRewardedAdsClosed {\"shouldReward\":true,\"revenue\":0.001}",
                "OnRewardedAdsClosed {\"shouldReward\":false}", "OnRewardedAdsClosed {\"shouldReward\":false}"),
                messages.stream().filter(m -> m.startsWith("OnRewardedAdsClosed")).collect(Collectors.toList()));
    }

    /**
     * Flattens a config to "Mode key [extra] waterfall=list", where extra is the waterfall array
     * or the preload count; an empty key leaves two spaces, as in "Disabled  waterfall=[]".
     */
    private static String describe(RewardedAdsConfig config) {
        TTPRvMode mode = config.getMode();
        String extra = mode instanceof TTPRvMode.Waterfall ? " " + ((TTPRvMode.Waterfall) mode).getWaterfallArray()
                : mode instanceof TTPRvMode.PreloadCaching ? " " + ((TTPRvMode.PreloadCaching) mode).getNumOfAds() : "";
        return mode.getClass().getSimpleName() + " " + mode.getKey() + extra + " waterfall=" + config.getWaterfall();
    }

    /**
     * A service map that holds only a configuration, with local placed under the given section.
     */
    static TTPServiceManager.ServiceMap configured(String section, JSONObject local) throws Exception {
        TTPServiceManager.ServiceMap map = new TTPServiceManager.ServiceMap();
        map.addService(TTPConfiguration.class, new TTPConfiguration(new JSONObject().put(section, local)));
        return map;
    }

    @Test
    public void rewardedAdsConfigResolvesRemoteOverLocalWithFallbacksClampingAndDisable() throws Exception {
        JSONObject wf = new JSONObject().put("rewardedAdsAdMobKey", "l").put("rvMode", "waterfall");
        assertEquals("Disabled  waterfall=[]", describe(new RewardedAdsConfig(configured("rewardedAds", new JSONObject()))));
        // rvMode waterfall without a waterfall array falls back to SingleCaching.
        assertEquals("SingleCaching l waterfall=[]", describe(new RewardedAdsConfig(configured("rewardedAds", new JSONObject(wf.toString())))));
        // A preload count of 8 is clamped down to 5.
        assertEquals("PreloadCaching l 5 waterfall=[]", describe(new RewardedAdsConfig(configured("rewardedAds",
                new JSONObject().put("rewardedAdsAdMobKey", "l").put("rvMode", "preloadCaching").put("admobRvPreloadNumOfAds", 8)))));

        // Empty waterfall entries are dropped, so [a, "", b] becomes [a, b].
        RewardedAdsConfig config = new RewardedAdsConfig(configured("rewardedAds", wf.put("rewardedAdsWaterfall", new JSONArray().put("a").put("").put("b"))));
        assertEquals("Waterfall l [a, b] waterfall=[a, b]", describe(config));
        String[][] remote = {
            {"{\"rewardedAdsAdMobKey\":\"r\"}", "Waterfall r [a, b] waterfall=[a, b]"},
            {"{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"c\"]}", "Waterfall l [c] waterfall=[c]"},
            {"{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"\"]}", "Waterfall l [a, b] waterfall=[a, b]"},
            {"{\"rvMode\":\"preloadCaching\",\"admobRvPreloadNumOfAds\":-2}", "PreloadCaching l 1 waterfall=[]"},
            {"{\"rvMode\":\"preloadCaching\"}", "PreloadCaching l 3 waterfall=[]"},
            {"{\"rvMode\":\"single\",\"rewardedAdsAdMobKey\":\"r\"}", "SingleCaching r waterfall=[]"},
            {"{\"rewardedAdsAdMobKey\":\"disable\"}", "Disabled disable waterfall=[]"},
            {"{\"rewardedAdsAdMobKey\":\"\"}", "Disabled  waterfall=[]"},
            {"{\"disableAds\":true}", "Disabled l waterfall=[]"},
            {null, "Waterfall l [a, b] waterfall=[a, b]"},
        };
        // Each update is resolved against the local values, not the previous update: after key r
        // and then "disable", disableAds shows key l again. A remote waterfall of [""] filters to
        // empty and keeps the local [a, b], a missing preload count gives 3, and null restores the
        // local result.
        for (String[] c : remote) {
            config.onRemoteConfigUpdate(c[0] == null ? null : new JSONObject(c[0]));
            assertEquals(c[0], c[1], describe(config));
        }
        RewardedAdsConfig preload = new RewardedAdsConfig(configured("rewardedAds", new JSONObject().put("rewardedAdsAdMobKey", "l").put("rvMode", "preloadCaching")));
        // A remote switch to waterfall, with no array either remotely or locally, falls back to
        // SingleCaching, as it does locally.
        preload.onRemoteConfigUpdate(new JSONObject().put("rvMode", "waterfall"));
        assertEquals("SingleCaching l waterfall=[]", describe(preload));
    }
}
