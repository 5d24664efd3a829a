/*
 * Robolectric tests of the ad providers, run without the rewarded ads and interstitials services.
 * Listeners, Analytics and PopupMgr are replaced by dynamic proxies that append every call, as
 * "name [args]", to one shared list, so the tests assert on the order of callbacks and on
 * analytics events such as "logEvent [2, adRequest ...". Progress is awaited through conditions on
 * that list, on the providers' loaded state and on retry log lines. StandInAds.adapterClassName
 * chooses the network the ads report. Every test restores it to AdMob and stops the host's server.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPAppOpenAdImpl;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInAds;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AgeRestrictedTreatment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String ADMOB = "com.google.ads.mediation.admob.AdMobAdapter";
    /**
     * A copy-on-write list, because the callbacks append from other threads while the test thread
     * reads it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private TestHost host;
    private TTPAdProvider ads;

    /** Records each call as "name [args]"; boolean methods answer booleans. */
    private <T> T recorder(Class<T> type, boolean answer) {
        // Object's own methods are answered here and not recorded: equals is identity, hashCode is
        // 0 and any other, such as toString, returns the interface's simple name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            // With no arguments the entry reads "onShown []", and with one it reads, for example,
            // "onAdLoaded [admob]".
            calls.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
            // Methods with other return types get null.
            return method.getReturnType() == boolean.class ? answer : null;
        }));
    }

    private <T> T recorder(Class<T> type) {
        return recorder(type, false);
    }

    private long count(String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    private List<String> requests() {
        // An ad request shows up as an analytics event whose first argument is 2 and whose name is
        // adRequest; the tests count these to know how many loads were asked for.
        return calls.stream().filter(c -> c.startsWith("logEvent [2, adRequest")).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        StandInAds.adapterClassName = ADMOB;
        host = new TestHost();
        // These tests drive the providers themselves, without the ad services.
        host.configuration.remove("rewardedAds");
        host.configuration.remove("interstitials");
    }

    @After
    public void tearDown() {
        StandInAds.adapterClassName = ADMOB;
        host.server.stop();
    }

    private void start() throws Exception {
        host.start();
        // The Analytics recorder is registered once the host has started, and the logEvent and
        // setUserProperties calls the tests count come from it.
        host.manager.getServiceMap().addService(Analytics.class, recorder(Analytics.class));
        ads = host.service(TTPAdProvider.class);
    }

    private static int debugButtons(View view) {
        if (view instanceof Button) {
            // getText returns a CharSequence, so contentEquals compares its text rather than its
            // identity.
            return "Admob Debug".contentEquals(((Button) view).getText()) ? 1 : 0;
        }
        int n = 0;
        // Anything that is neither a Button nor a ViewGroup contributes 0.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += debugButtons(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    private static void idleAfter(long millis) throws InterruptedException {
        // The real sleep lets background work progress; the idle then runs what it posted to the
        // paused main looper.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediationStartsOnceTellsItsListenersAndAppliesTheEarlierRequestConfiguration() throws Exception {
        host.configuration.getJSONObject("additionalConfig").put("admobDebugger", true);
        // An earlier test may have initialized the SDK stand-in.
        Field initialized = MobileAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing the static flag makes mediation go through its start path again in this test.
        initialized.set(null, false);
        start();
        ads.register(recorder(TTPMediationListener.class));
        assertFalse(ads.isMediationInitiated());
        TTPMediationProvider mediation = host.service(TTPMediationProvider.class);
        // The request configuration is set before the start completes; the assertions below check
        // that it is applied once mediation is initiated: the first flag gives CHILD treatment,
        // and the list becomes the test device ids.
        mediation.setMobileAsConfig(true, false, List.of("test-device"));

        await(ads::isMediationInitiated);
        assertEquals(List.of("onMediationInit []"), calls);
        assertEquals(AgeRestrictedTreatment.CHILD, MobileAds.getRequestConfiguration().getAgeRestrictedTreatment());
        assertEquals(List.of("test-device"), MobileAds.getRequestConfiguration().getTestDeviceIds());
        mediation.initializeMediation(recorder(TTPMediationProvider.TTPMediationProviderListener.class));
        ads.register(recorder(TTPMediationListener.class));
        idleAfter(300);
        // Exactly two entries: the second initializeMediation adds no further onMediationInit, the
        // listener registered afterwards still gets one, and the provider listener records
        // nothing.
        assertEquals(List.of("onMediationInit []", "onMediationInit []"), calls);

        View decor = host.activity.getWindow().getDecorView();
        host.lifecycle().onResume();
        // With admobDebugger set, resuming adds one "Admob Debug" button to the decor view,
        // pausing removes it, and the next resume adds it again.
        await(() -> debugButtons(decor) == 1);
        host.lifecycle().onPaused();
        assertEquals(0, debugButtons(decor));
        host.lifecycle().onResume();
        await(() -> debugButtons(decor) == 1);
    }

    @Test
    public void anInterstitialLoadsShowsPaysClosesAndTheNextIsCached() throws Exception {
        start();
        TTPInterstitialsProvider inter = ads.getInterstitialsProvider();
        inter.setListener(recorder(TTPInterstitialEventsListener.class));
        inter.setConfiguration(new TTPInterMode.SingleCaching("inter-unit"));
        inter.startCaching();
        await(inter::loaded);
        assertEquals(1, requests().size());
        assertTrue(requests().get(0).contains("\"reason\":\"inter-unit\""));

        inter.show("level-end");
        await(() -> count("onAdClosed") == 1 && inter.loaded());
        List<String> events = calls.stream().filter(c -> c.startsWith("on")).collect(Collectors.toList());
        // The ILRD entry holds a JSON payload that varies, so it is cut down to its name before
        // the order is compared; the last onAdLoaded is the next ad cached after the close.
        assertEquals(List.of("onAdLoaded [admob]", "onAdShown [admob]", "onILRD", "onAdRevenueReceived [0.001]", "onAdClosed [admob]", "onAdLoaded [admob]"),
                events.stream().map(e -> e.startsWith("onILRD") ? "onILRD" : e).collect(Collectors.toList()));
        assertTrue(events.get(2).contains("\"revenue\":0.001,") && events.get(2).contains("\"location\":\"level-end\""));
        // One impression event, with first argument 3, for the one show.
        assertEquals(1, count("logEvent [3, custom_ad_impression"));

        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        assertFalse(inter.loaded());
        inter.startCaching();
        idleAfter(300);
        // The second request is the one made for the ad cached after the close; startCaching while
        // Disabled adds none, so the count stays at 2.
        assertEquals(2, requests().size());
    }

    @Test
    public void aWaterfallTriesItsUnitsInOrderAndIsNotReadyOnlyAfterTheLast() throws Exception {
        start();
        TTPInterstitialsProvider inter = ads.getInterstitialsProvider();
        inter.setListener(recorder(TTPInterstitialEventsListener.class));
        // The empty first unit fails and the waterfall moves on to "second", which loads, so the
        // failure reaches no listener.
        inter.setConfiguration(new TTPInterMode.Waterfall(List.of("", "second")));
        inter.startCaching();
        await(inter::loaded);
        assertEquals(2, requests().size());
        assertTrue(requests().get(0).contains("\"reason\":\"\"") && requests().get(1).contains("\"reason\":\"second\""));
        assertEquals(0, count("onAdFailedToLoad"));

        // Disabling first clears the previous waterfall so that the next configuration takes
        // effect.
        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        inter.setConfiguration(new TTPInterMode.Waterfall(List.of("", "")));
        inter.startCaching();
        // Both units fail: two more requests make 4, and only after the last unit is
        // onAdFailedToLoad reported once, with one adReady event whose isReady is false.
        await(() -> requests().size() == 4 && count("onAdFailedToLoad") == 1);
        assertEquals(1, count("logEvent [2, adReady, {\"isReady\":false"));
        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
    }

    @Test
    public void failedLoadsRetryAfterTwoThenFourSecondsAndDisablingResetsTheBackOff() throws Exception {
        start();
        TTPInterstitialsProvider inter = ads.getInterstitialsProvider();
        TTPRewardedAdsProvider rv = ads.getRewardedAdsProvider();
        inter.setConfiguration(new TTPInterMode.SingleCaching(""));
        rv.setConfiguration(new TTPRvMode.SingleCaching(""));
        inter.startCaching();
        rv.startCaching();
        for (String tag : List.of("TTPInterstitialManagerImpl", "TTPRewardedVideoManagerImpl")) {
            // Each failure logs the next delay: the first failed load logs retry=1 with 2s, and
            // the request made 2s later fails and logs retry=2 with 4s.
            await(() -> retries(tag).equals(List.of("retry=1, delay=2s", "retry=2, delay=4s")));
        }
        // At that point each type has made its first request and one retry, 2 + 2 = 4, while the
        // 4s retry is still waiting.
        assertEquals(4, requests().size());

        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        inter.setConfiguration(new TTPInterMode.SingleCaching(""));
        inter.startCaching();
        await(() -> retries("TTPInterstitialManagerImpl").size() == 3);
        // After Disabled and a new SingleCaching, the third retry line starts again at retry=1
        // with a 2s delay.
        assertEquals("retry=1, delay=2s", retries("TTPInterstitialManagerImpl").get(2));
        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        rv.setConfiguration(new TTPRvMode.Disabled(""));
    }

    private static List<String> retries(String tag) {
        // Keeps only the text after the "cacheNextAdWithDelay: " prefix, such as "retry=2,
        // delay=4s".
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith("cacheNextAdWithDelay: "))
                .map(m -> m.substring("cacheNextAdWithDelay: ".length())).collect(Collectors.toList());
    }

    /** Whether the next ad was asked for between the shown and closed events. */
    private boolean cachedOnShow() {
        // The last onAdShown is used, so later rounds of a loop are judged on their own show; the
        // method expects at least one onAdShown in calls.
        int shown = -1;
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith("onAdShown")) shown = i;
        }
        // Without a later onAdClosed the window runs to the end of the list.
        int closed = calls.size();
        for (int i = shown; i < calls.size(); i++) {
            if (calls.get(i).startsWith("onAdClosed")) { closed = i; break; }
        }
        return calls.subList(shown, closed).stream().anyMatch(c -> c.startsWith("logEvent [2, adRequest"));
    }

    @Test
    public void listedNetworksCacheTheNextAdOnShowOthersOnClose() throws Exception {
        start();
        // This PopupMgr recorder answers true to every boolean method.
        host.manager.getServiceMap().addService(PopupMgr.class, recorder(PopupMgr.class, true));
        TTPInterstitialsProvider inter = ads.getInterstitialsProvider();
        TTPRewardedAdsProvider rv = ads.getRewardedAdsProvider();
        inter.setListener(recorder(TTPInterstitialEventsListener.class));
        rv.setListener(recorder(TTPRewardedVideoEventsListener.class));
        for (String adapter : List.of(ADMOB, "com.google.ads.mediation.inmobi.InMobiAdapter")) {
            // The adapter class decides the network the loaded ads report; only AdMob is expected
            // to request the next ad while its ad is still showing.
            StandInAds.adapterClassName = adapter;
            // Disabling drops the ads cached under the previous network.
            inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
            inter.setConfiguration(new TTPInterMode.SingleCaching("inter-unit"));
            rv.setConfiguration(new TTPRvMode.Disabled(""));
            rv.setConfiguration(new TTPRvMode.SingleCaching("rv-unit"));
            inter.startCaching();
            await(inter::loaded);
            inter.show("a");
            // Interstitial and rewarded closes share one list, so the count is odd after each
            // interstitial close and even after each rewarded one: 1 to 4 over both rounds.
            await(() -> count("onAdClosed") % 2 == 1 && inter.loaded());
            assertEquals(adapter.equals(ADMOB), cachedOnShow());
            rv.startCaching();
            await(rv::loaded);
            rv.show("b");
            await(() -> count("onAdClosed") % 2 == 0 && rv.loaded());
            assertEquals(adapter.equals(ADMOB), cachedOnShow());
        }
    }

    @Test
    public void aPreloaderIsReadyOnceShowsFromItsBufferAndKeepsItsModeUntilDisabled() throws Exception {
        start();
        TTPInterstitialsProvider inter = ads.getInterstitialsProvider();
        inter.setListener(recorder(TTPInterstitialEventsListener.class));
        inter.setConfiguration(new TTPInterMode.PreloadCaching(2, "preload-unit"));
        // The preloader keeps its mode until Disabled, so this SingleCaching is not applied yet.
        inter.setConfiguration(new TTPInterMode.SingleCaching("other"));
        inter.startCaching();
        // Two adReady events but only one onAdLoaded reach the test while the buffer of two fills.
        await(() -> count("logEvent [2, adReady") == 2);
        assertEquals(1, count("onAdLoaded"));

        inter.show("a");
        await(() -> count("onAdClosed") == 1 && count("logEvent [2, adReady") == 3);
        assertTrue(inter.loaded());
        assertEquals(1, count("onAdLoaded"));
        // The buffer serves and refills the preloader without any adRequest event.
        assertEquals(0, requests().size());

        inter.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        assertFalse(inter.loaded());
        // Only after Disabled does SingleCaching("other") take effect, and it makes the first
        // adRequest.
        inter.setConfiguration(new TTPInterMode.SingleCaching("other"));
        inter.startCaching();
        await(inter::loaded);
        assertEquals(1, requests().size());
    }

    @Test
    public void aRewardedAdGivesItsRewardAndTheFirstPaidEcpmIsStoredAndReportedOnce() throws Exception {
        start();
        TTPRewardedAdsProvider rv = ads.getRewardedAdsProvider();
        rv.setListener(recorder(TTPRewardedVideoEventsListener.class));
        rv.setRewardListener(recorder(TTPEarnedRewardListener.class));
        rv.setConfiguration(new TTPRvMode.SingleCaching("rv-unit"));
        rv.startCaching();
        await(rv::loaded);
        for (int shows = 1; shows <= 2; shows++) {
            rv.show("shop");
            int closed = shows;
            await(() -> count("onAdClosed") == closed && rv.loaded());
        }
        // Both shows reward the user, each with an amount of 1, the reward name and the network.
        assertEquals(2, count("onUserEarnedReward [1, reward, admob]"));
        assertEquals(2, count("onAdShown [admob, shop]"));
        // Only the first paid eCPM is reported, once, as adECPM=1, although two ads were paid.
        assertEquals(List.of("setUserProperties [{adECPM=1}]"),
                calls.stream().filter(c -> c.startsWith("setUserProperties")).collect(Collectors.toList()));
        // The -1 default would show that nothing was stored; 1.0 is the stored first eCPM.
        assertEquals(1f, host.service(TTPLocalStorage.class).getFloat("ttpFirstAdECPM", -1f), 1e-6);
    }

    @Test
    public void anAppOpenAdLoadsOneAdOrABufferAndShowsIt() throws Exception {
        start();
        for (int preload : new int[] {0, 2}) {
            calls.clear();
            TTPAppOpenAdImpl openAd = new TTPAppOpenAdImpl(host.manager.getServiceMap());
            openAd.setAdListener(recorder(TTPAppOpenAdListener.class));
            if (preload > 0) openAd.setPreloadNumOfAds(preload);
            openAd.loadAd(host.activity, "open-unit-" + preload);
            // A single load reports onLoaded once and a buffer of 2 reports it twice, hence
            // Math.max(1, preload).
            await(() -> count("onLoaded") == Math.max(1, preload));
            assertTrue(openAd.isLoaded());
            openAd.show(host.activity);
            await(() -> count("onClosed") == 1);
            assertEquals(List.of("onShown", "onILRDDataReceived", "onAdRevenuePaid", "onClosed"), calls.stream()
                    .filter(c -> !c.startsWith("onLoaded")).map(c -> c.substring(0, c.indexOf(' '))).collect(Collectors.toList()));
            // The comparison binds first, so this waits until isLoaded equals preload > 0: only
            // the buffered ad is still loaded after the close.
            await(() -> openAd.isLoaded() == preload > 0);
        }
    }

    @Test
    public void theBannerLoadsIntoItsAdViewAndReportsLoadedPaidAndFailed() throws Exception {
        start();
        // Mediation must be initiated before the banner is set up and requested.
        await(ads::isMediationInitiated);
        TTPBannersAdProvider banners = ads.getBannersAdProvider();
        banners.setListener(recorder(TTPBannersListener.class));
        banners.setAdKey("banner-unit");
        banners.calculateBannerSizes(false);
        banners.initBanners(false);
        banners.requestBanner();
        await(() -> count("onILRD") == 1);
        List<String> events = calls.stream().filter(c -> c.startsWith("on")).collect(Collectors.toList());
        assertEquals("onAdLoaded [admob]", events.get(0));
        assertTrue(events.get(1).contains("\"revenue\":0.001,"));
        // The loaded banner sits as the AdView's one child view.
        assertEquals(1, ((AdView) banners.getAdView()).getChildCount());

        // After the unit id is cleared, the next request must end in exactly one onAdFailedToLoad.
        host.service(TTPAdsManager.class).getBannerAd().setAdUnitId("", false, false);
        banners.requestBanner();
        await(() -> count("onAdFailedToLoad") == 1);
    }
}
