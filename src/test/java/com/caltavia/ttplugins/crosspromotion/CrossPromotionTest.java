/*
 * Tests the cross-promotion service over the Chartboost static API. It covers caching, showing and
 * closing, a failed load with a retry, the gates that hold the next load back, consent forwarding,
 * and local broadcasts for a host without Unity. Chartboost's state is static, so @Before closes
 * any shown interstitial, leaves "sessionStart" as the only location with an ad, and clears Unity
 * messages. The start helper resumes the app and waits for cacheStatus 2, the value the tests
 * expect once an ad is cached; 1 is the value seen while the next load is held back.
 */
package com.caltavia.ttplugins.crosspromotion;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltavia.ttplugins.TestHost;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.chartboost.sdk.Chartboost;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {
    /**
     * The payload Unity receives when an ad has been cached.
     */
    private static final String READY = "TTPluginsGameObject.OnCrossPromotionReady {\"loaded\":true}";

    @Before
    public void resetStandIns() {
        // Clears Chartboost's shown location, so the next show is not refused with
        // IMPRESSION_ALREADY_VISIBLE.
        Chartboost.closeInterstitial();
        // setLocationsWithAds also empties Chartboost's cache, so no ad is left over from an
        // earlier test.
        Chartboost.setLocationsWithAds("sessionStart");
        UnityPlayer.messages.clear();
    }

    private static TTPCrossPromotionImpl start(TestHost host) throws Exception {
        host.start();
        host.lifecycle().onResume();
        TTPCrossPromotionImpl promotion = (TTPCrossPromotionImpl) host.service(CrossPromotion.class);
        await(() -> promotion.cacheStatus == 2);
        return promotion;
    }

    private static void showAndClose(TTPCrossPromotionImpl promotion) {
        promotion.show("sessionStart");
        // showInterstitial posts its work; the idle runs it so the ad is on screen before the
        // close. Otherwise closeInterstitial would find nothing shown and return false.
        shadowOf(Looper.getMainLooper()).idle();
        Chartboost.closeInterstitial();
    }

    @Test
    public void theInterstitialIsCachedShownAndCachedAgainAfterItIsDismissed() throws Exception {
        TestHost host = new TestHost();
        List<String> popups = new ArrayList<>();
        ((TTPPopupNotifier) host.start().getServiceMap().getService(PopupNotifier.class))
                .addPopupListener((action, source) -> popups.add(action + " " + source));
        host.lifecycle().onResume();
        CrossPromotion promotion = host.service(CrossPromotion.class);
        await(promotion::isReady);

        assertTrue(promotion.show("sessionStart"));
        await(() -> UnityPlayer.messages.contains("TTPluginsGameObject.OnCrossPromotionShown "));
        // The popup notifier hears PAUSE with the service's class name when the ad shows.
        assertEquals(List.of("PAUSE TTPCrossPromotionImpl"), popups);

        UnityPlayer.messages.clear();
        // closeInterstitial calls the delegate synchronously, so the closed message and the RESUME
        // popup are checked without idling.
        Chartboost.closeInterstitial();
        assertEquals(List.of("TTPluginsGameObject.OnCrossPromotionClosed "), UnityPlayer.messages);
        assertEquals("RESUME TTPCrossPromotionImpl", popups.get(1));
        // Runs the tasks due within one second, then waits for the next ad to report ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> UnityPlayer.messages.contains(READY));
    }

    @Test
    public void aFailedLoadTellsUnityWhyAndRetriesOnce() throws Exception {
        // No location has an ad, so once Chartboost has started, cacheInterstitial answers
        // NO_AD_FOUND.
        Chartboost.setLocationsWithAds();
        TestHost host = new TestHost();
        host.configuration.remove("rewardedAds");
        host.start();
        host.lifecycle().onResume();
        TTPCrossPromotionImpl promotion = (TTPCrossPromotionImpl) host.service(CrossPromotion.class);
        // A non-null retryTimer shows a retry was scheduled after the failed load.
        await(() -> promotion.retryTimer != null);
        // Builds the same error text the service puts in its payload, so the test can compare the
        // whole message.
        String error = TTPCrossPromotionImpl.describeError(com.chartboost.sdk.Model.CBError.CBImpressionError.NO_AD_FOUND);
        // Other services of this host (banners) may answer Unity after it.
        assertTrue(UnityPlayer.messages.contains("TTPluginsGameObject.OnCrossPromotionReady " + new JSONObject().put("loaded", false).put("error", error)));
        assertFalse(promotion.isReady());
    }

    @Test
    public void eachGateOfHandleCachingHoldsTheLoadBack() throws Exception {
        TestHost host = new TestHost();
        TTPCrossPromotionImpl promotion = start(host);
        showAndClose(promotion);

        // With the app paused, the load after the close is held back: cacheStatus stays 1 even
        // after two seconds of looper time.
        host.lifecycle().onPaused();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, promotion.cacheStatus);
        host.lifecycle().onResume();
        await(() -> promotion.cacheStatus == 2);

        // A no-ads purchase hides the ad from isReady, and undoing it shows the cached ad again
        // without a new load.
        promotion.noAdsPurchased(true);
        assertFalse(promotion.isReady());
        promotion.noAdsPurchased(false);
        assertTrue(promotion.isReady());

        // A remote config with chartboostId "disable" keeps the next load from starting, so after
        // a show and close the status stays 1.
        promotion.onRemoteConfigReady(new JSONObject().put("chartboostId", "disable").put("chartboostSignature", "s"));
        showAndClose(promotion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, promotion.cacheStatus);

        // A config with a real id, plus a resume, lets the load run again.
        promotion.onRemoteConfigReady(new JSONObject().put("disableAds", false).put("chartboostId", "id").put("chartboostSignature", "s"));
        host.lifecycle().onResume();
        await(() -> promotion.cacheStatus == 2);

        // Chartboost lost its ad: the show fails and the next load starts.
        Chartboost.setLocationsWithAds("sessionStart");
        // setLocationsWithAds emptied Chartboost's cache, so Chartboost answers the show with
        // NO_AD_FOUND, yet show still returns true; the await shows that a new load then
        // completes.
        assertTrue(promotion.show("sessionStart"));
        await(() -> promotion.cacheStatus == 2);
    }

    @Test
    public void consentReachesChartboostOnlyWhenItChanges() throws Exception {
        TestHost host = new TestHost();
        TTPCrossPromotionImpl promotion = start(host);
        // Start sent YES_BEHAVIORAL to Chartboost.
        assertEquals(Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL, Chartboost.getPIDataUseConsent());
        ShadowLog.clear();
        // The same consent again is logged as "setConsent No need" under
        // TTPForwardConsentCrossPromotion, with no call to Chartboost.
        promotion.onConsentUpdate();
        assertTrue(ShadowLog.getLogsForTag("TTPForwardConsentCrossPromotion").get(0).msg.startsWith("setConsent No need"));

        ((TTPConsent) host.service(PrivacySettings.class)).setConsent(ConsentType.NPA);
        await(() -> Chartboost.getPIDataUseConsent() == Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        // The next start sends the refusal it finds, not a consent.
        new TTPCrossPromotionImpl(host.manager.getServiceMap(), null);
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.getPIDataUseConsent());
    }

    @Test
    public void anAndroidHostGetsLocalBroadcasts() throws Exception {
        TestHost host = new TestHost();
        // With no unity section, the service reports through LocalBroadcastManager instead of
        // Unity messages.
        host.configuration.remove("unity");
        // The rewarded ads service needs Unity.
        host.configuration.remove("rewardedAds");
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("onCrossPromotionLoaded"));
        // The start helper also waits for cacheStatus 2, after which the loaded broadcast is
        // expected.
        assertNotNull(start(host));
        await(() -> received.contains("onCrossPromotionLoaded"));
        // Other tests' hosts may still finish work (banners) and message Unity.
        assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m.contains("CrossPromotion")));
    }
}
