/*
 * Tests how AppsFlyer and Firebase Analytics are wired together. Conversion data becomes an
 * "attribution" analytics event, and without Firebase it is retried a bounded number of times.
 * Failures are recorded as log lines under the tag TTPErrorCenter. The installation id is sent to
 * Unity and to analytics, events from the other services reach Firebase, and consent changes are
 * applied. The libraries used here are process-wide singletons, so @Before resets them before each
 * test.
 */
package com.caltavia.ttplugins.appsflyer;

import static com.caltavia.ttplugins.TestHost.await;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.DENIED;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.GRANTED;
import static com.google.firebase.analytics.FirebaseAnalytics.ConsentType.AD_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.TestHost;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * There is one FirebaseAnalytics per Application; the tests read its logged events, user
     * properties and consent.
     */
    private final FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Firebase, AppsFlyerLib, FirebaseInstallations and UnityPlayer.messages keep their state from
     * test to test in the same process. Each test therefore starts with no analytics data, a
     * running AppsFlyer, no installation failure and no Unity messages.
     */
    @Before
    public void resetStandIns() {
        firebase.resetAnalyticsData();
        // stop(false) clears an opt-out left by forgetUser in another test; while AppsFlyerLib is
        // stopped, logEvent answers with onError.
        AppsFlyerLib.getInstance().stop(false, null);
        FirebaseInstallations.getInstance().setFailure(null);
        UnityPlayer.messages.clear();
    }

    private List<String> events() {
        // Keeps only the event names, in logged order, so indexOf on this list gives the same
        // position as in getLoggedEvents.
        return firebase.getLoggedEvents().stream().map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private static boolean errorRecorded(String code) {
        // An error counts as recorded when a log line under TTPErrorCenter has a message exactly
        // equal to the code.
        return ShadowLog.getLogsForTag("TTPErrorCenter").stream().anyMatch(log -> log.msg.equals(code));
    }

    @Test
    public void appsFlyerStartsWithTheDevKeyAndReportsConversionDataToAnalytics() throws Exception {
        TestHost host = new TestHost();
        host.start();
        assertEquals("ttpDevKey", AppsFlyerLib.getInstance().getDevKey());

        // deliverConversionData posts to the main looper, so the listener only runs once await
        // idles the looper.
        AppsFlyerLib.getInstance().deliverConversionData(Map.of("media_source", "organic"));
        await(() -> events().contains("attribution"));
        assertEquals("organic", firebase.getLoggedEvents().get(events().indexOf("attribution")).getValue().getString("media_source"));

        // The opt-out is seen through AppsFlyerLib.isStopped, checked right away with no idling.
        host.service(AppsFlyer.class).forgetUser();
        assertTrue(AppsFlyerLib.getInstance().isStopped());
    }

    @Test
    public void withoutAnalyticsTheAttributionIsTriedFiveTimesThenDropped() throws Exception {
        TestHost host = new TestHost();
        // With no firebase section there is no analytics to take the attribution, so the AppsFlyer
        // service keeps retrying the report.
        host.configuration.remove("firebase");
        host.start();
        TTPAppsFlyerImpl appsFlyer = (TTPAppsFlyerImpl) host.service(AppsFlyer.class);
        AppsFlyerLib.getInstance().deliverConversionData(Map.of("media_source", "organic"));
        // mReportAttrAttempts counts the report attempts; after it reaches 5, waiting twice the
        // retry delay must leave it at 5.
        await(() -> appsFlyer.mReportAttrAttempts == 5);
        Thread.sleep(2 * TTPAppsFlyerImpl.ATTRIBUTION_REPORT_DELAY_MS);
        assertEquals(5, appsFlyer.mReportAttrAttempts);
    }

    @Test
    public void aRejectedEventRecordsMmpEventFailed() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // AppsFlyerLib answers an empty event name with onError, which the service records as
        // MMP_Event_Failed.
        host.service(AppsFlyer.class).logEvent("", Map.of());
        await(() -> errorRecorded("MMP_Event_Failed"));
    }

    @Test
    public void theInstallationIdReachesUnityAndAnalytics() throws Exception {
        TestHost host = new TestHost();
        host.start();
        String id = FirebaseInstallations.getInstance().getId().getResult();
        // The Unity message is the object and method name, a space, then a JSON payload carrying
        // installationId.
        await(() -> UnityPlayer.messages.contains("TTPluginsGameObject.OnReceivedInstallationId {\"installationId\":\"" + id + "\"}"));
        assertTrue(events().contains("firebaseInstallation"));

        host.lifecycle().onStop();
        // Checked right after onStop with no await, so the onStop event is logged during that
        // call.
        assertTrue(events().contains("onStop"));
    }

    @Test
    public void aFailedInstallationIdRecordsTheError() throws Exception {
        // The failure is set before the host starts, so the id request made at start fails; the
        // error is recorded and no firebaseInstallation event is logged.
        FirebaseInstallations.getInstance().setFailure(new Exception("offline"));
        TestHost host = new TestHost();
        host.start();
        await(() -> errorRecorded("Firebase_Error_Installation_Id"));
        assertFalse(events().contains("firebaseInstallation"));
    }

    @Test
    public void theOtherServicesEventsReachFirebase() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // The resume is what lets cross promotion begin caching, which isReady waits for.
        host.lifecycle().onResume();
        CrossPromotion promotion = host.service(CrossPromotion.class);
        await(promotion::isReady);
        promotion.show("sessionStart");
        await(() -> events().contains("adShow"));

        RewardedAds rewarded = host.service(RewardedAds.class);
        await(rewarded::isReady);
        rewarded.show("shop");
        // A shown rewarded ad shows up in Firebase as the user property adECPM.
        await(() -> firebase.getUserProperties().containsKey("adECPM"));
    }

    @Test
    public void consentIsAppliedAtEachPrivacyUpdateOrOnceAtSetupWithoutPrivacySettings() throws Exception {
        TestHost host = new TestHost();
        host.start();
        // Setup writes 1 under IABTCF_EnableAdvertiserConsentMode in the default shared
        // preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("IABTCF_EnableAdvertiserConsentMode", 0));
        // Consent is set to DENIED first, so seeing GRANTED after the resume proves it was applied
        // again.
        firebase.setConsent(Map.of(AD_STORAGE, DENIED));
        host.lifecycle().onResume();
        await(() -> firebase.getConsent().get(AD_STORAGE) == GRANTED);
        ((TTPConsent) host.service(PrivacySettings.class)).setConsent(ConsentType.NPA);
        // Choosing NPA turns AD_STORAGE back to DENIED.
        await(() -> firebase.getConsent().get(AD_STORAGE) == DENIED);

        TestHost withoutPrivacy = new TestHost();
        withoutPrivacy.configuration.remove("privacySettings");
        withoutPrivacy.start();
        // Both hosts share one FirebaseAnalytics, so GRANTED here overwrites the DENIED left by
        // the first host; without privacySettings, consent is applied once at setup.
        assertEquals(GRANTED, firebase.getConsent().get(AD_STORAGE));
    }
}
