/*
 * Exercises the consent service against the local server and a stubbed UMP. Each test sets the
 * server's privacy answer or status for APP, starts a TestHost and resumes it. It then checks the
 * resulting ConsentType, the requests posted under /privacy/ and /elephant/, the values in
 * TTPLocalStorage and the messages to Unity. setUp resets the shared UMP state and Unity messages,
 * and some tests call it again to start over with a fresh host. The listener added in start()
 * records each consent update, which resume() waits on, while posted() and form() wait for a
 * request or a showing dialog.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPStartup;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.privacysettings.consent.UserIdTimerTask;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private static final String APP = "com.belroro.dessertdiy";
    /**
     * The message a form page posts to choose PA.
     */
    private static final String PA = "{\"type\":\"consent\",\"consent\":\"PA\"}";

    private TestHost host;
    private TTPConsent consent;
    private TTPLocalStorage storage;
    /**
     * Filled by the consent listener; tests compare it to count updates.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        updates.clear();
        // UMP state outlives a test, so it is reset and told to report NOT_REQUIRED before each
        // host is built.
        ConsentInformation ump = UserMessagingPlatform.getConsentInformation(null);
        ump.reset();
        ump.setStatusAfterUpdate(ConsentInformation.ConsentStatus.NOT_REQUIRED);
        host = new TestHost();
        // Uses the same storage the service reads, so tests can seed cached values before start
        // and inspect stored ones afterwards.
        storage = new TTPLocalStorage(host.activity);
    }

    private void start() {
        host.start();
        consent = (TTPConsent) host.service(PrivacySettings.class);
        consent.addListener(() -> updates.add("update"));
    }

    /** Resumes until this consent is resolved (Unity's messages may also come from earlier tests' hosts). */
    private void resume() throws InterruptedException {
        host.lifecycle().onResume();
        await(() -> !updates.isEmpty());
    }

    private static boolean unity(String message) {
        // The recorded text includes any arguments, so callers can match a prefix such as
        // "OnConsentFormType none".
        return UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TTPluginsGameObject." + message));
    }

    /** The body of the last request to path, once there is one. */
    private JSONObject posted(String path) throws Exception {
        await(() -> !host.server.requests(path).isEmpty());
        List<LocalServer.Request> requests = host.server.requests(path);
        // The latest request counts when several were sent.
        return new JSONObject(requests.get(requests.size() - 1).body());
    }

    /** The form page that is showing, checked to be url, answered through its bridge. */
    private TTPFormWebView form(String url) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The form's WebView is the first child of the dialog's content view.
        WebView view = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The form is loaded with ?store=google appended to the given URL.
        assertEquals(url + "?store=google", shadowOf(view).getLastLoadedUrl());
        // The bridge object the page calls; tests answer the form through its postMessage.
        return (TTPFormWebView) shadowOf(view).getJavascriptInterface("TTPFormWebView");
    }

    private String formUrl() {
        return host.server.baseUrl() + "/privacy/" + APP + "/form.html";
    }

    @Test
    public void theFirstResumeGetsTheUserIdAndConsentAndTellsListenersElephantAndUnity() throws Exception {
        start();
        resume();
        await(() -> unity("OnConsentProcessDone"));
        JSONObject request = posted("/privacy/remote-config/v1/google/" + APP);
        // Without an advertising id the request sends "anonymous", and a first request carries no
        // userId.
        assertEquals("anonymous", request.getString("idfa"));
        assertFalse(request.has("userId"));
        String userId = consent.getTTID();
        // The server issued exactly one id, which is stored and also handed to Elephant.
        assertEquals(Set.of(userId), host.server.userIds());
        assertEquals(userId, storage.getString("userId"));
        assertEquals(userId, posted("/elephant/").getString("ttId"));
        assertEquals(ConsentType.NE, consent.getConsent());
        assertEquals(List.of("update"), updates);
        assertTrue(unity("OnConsentUpdate"));
        assertTrue(unity("OnConsentFormType none"));
    }

    @Test
    public void withTheServerUnreachableOrNotAnsweringJsonTheConsentIsNpaNeverUnknown() throws Exception {
        for (String status : List.of("503", "200")) {
            // setUp again gives each status a fresh host and fresh storage.
            setUp();
            // "200": an empty 200 answer, which is no JSON.
            host.server.set(APP, "privacyStatus", status);
            start();
            resume();
            await(() -> unity("OnConsentProcessDone"));
            assertEquals(ConsentType.NPA, consent.getConsent());
            // No TTID is set, because no answer was parsed.
            assertNull(consent.getTTID());
            // The consent provider is known after either answer.
            assertTrue(consent.hasUserGrantedConsentToPersonalData());
        }
    }

    @Test
    public void offlineTheCachedConsentComesBack() throws Exception {
        host.server.set(APP, "privacyStatus", "503");
        // The cached consent and jurisdiction the service falls back on when the server answers
        // 503.
        storage.setString("psdkLocalConsentMode", "PA");
        storage.setString("cachedJurisdiction", "GDPR");
        start();
        resume();
        await(() -> consent.getConsent() == ConsentType.PA);
    }

    @Test
    public void offlineAnUnderAgeAudienceGetsUa() throws Exception {
        host.server.set(APP, "privacyStatus", "503");
        // Offline, a children's audience gives UA rather than the NPA fallback.
        host.configuration.getJSONObject("privacySettings").put("audienceMode", "CHILDREN");
        start();
        resume();
        await(() -> consent.getConsent() == ConsentType.UA);
    }

    @Test
    public void aMixedAudienceAsksForConsentOnceTheGameSetsTheAge() throws Exception {
        host.server.set(APP, "privacyStatus", "503");
        host.configuration.getJSONObject("privacySettings").put("audienceMode", "MIXED_UNKNOWN");
        start();
        host.lifecycle().onResume();
        // Gives the service time to act; no request may go out before the game supplies an age.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(host.server.requests("/privacy/remote-config/").isEmpty());
        host.service(AudienceInfo.class).setAge(10);
        // Under 13 the failed request falls back to UA, as for a children's game.
        assertEquals("10", posted("/privacy/remote-config/").getString("age"));
        await(() -> consent.getConsent() == ConsentType.UA);
    }

    @Test
    public void gdprWithAnUnknownOverrideShowsTheTtpFormWhoseAnswerIsSentAndResumesPopups() throws Exception {
        // GDPR with an UNKNOWN override makes the service show its own form.
        host.server.setPrivacy(APP, "GDPR", "UNKNOWN");
        start();
        List<String> popups = new CopyOnWriteArrayList<>();
        ((TTPPopupNotifier) host.service(PopupNotifier.class)).addPopupListener((action, source) -> popups.add(action + " " + source));
        host.lifecycle().onResume();
        TTPFormWebView form = form(formUrl());
        await(() -> unity("OnConsentFormType none"));
        // While the form is open, other popups are paused, consent is not yet granted and startup
        // is not ready.
        assertEquals(List.of("PAUSE TTPConsent"), popups);
        assertFalse(consent.hasConsent());
        assertFalse(host.service(TTPStartup.class).isReady());

        // Answering through the bridge sets PA, resumes popups and posts the choice together with
        // jurisdiction, form version and user id.
        form.postMessage(PA);
        await(() -> !updates.isEmpty() && popups.size() == 2);
        assertEquals(ConsentType.PA, consent.getConsent());
        assertEquals(List.of("PAUSE TTPConsent", "RESUME TTPConsent"), popups);
        JSONObject sent = posted("/privacy/consent/v1/google/" + APP);
        assertEquals("PA", sent.getString("consentMode"));
        assertEquals("GDPR", sent.getString("jurisdiction"));
        assertEquals("1", sent.getString("consentFormVersion"));
        assertEquals(consent.getTTID(), sent.getString("userId"));
    }

    @Test
    public void withoutTtpPopupsUnityShowsTheFormAndAFailedSendGoesOutOnALaterManageConsent() throws Exception {
        // With TTP popups off, the form type goes to Unity as "any", and the game sets the consent
        // itself.
        host.configuration.getJSONObject("privacySettings").put("useTTPGDPRPopups", false);
        host.server.setPrivacy(APP, "GDPR", "UNKNOWN");
        start();
        host.lifecycle().onResume();
        await(() -> unity("OnConsentFormType any"));

        // The send fails, which sets failedServerData, while the consent still changes locally.
        host.server.set(APP, "privacyStatus", "503");
        consent.setConsent(ConsentType.NPA);
        await(() -> storage.getBoolean("failedServerData", false) && !updates.isEmpty());
        assertEquals(ConsentType.NPA, consent.getConsent());

        // null restores the server's normal answer.
        host.server.set(APP, "privacyStatus", null);
        // the failed send may still count as running: call again until the resend goes out
        await(() -> { consent.manageConsent(); return host.server.requests("/privacy/consent/").size() > 1; });
        await(() -> !storage.getBoolean("failedServerData", true));
        // Exactly the failed send and one resend.
        assertEquals(2, host.server.requests("/privacy/consent/").size());
        assertEquals("NPA", posted("/privacy/consent/").getString("consentMode"));
    }

    @Test
    public void forgetUserReplacesTheClientIdTellsTheServerAndUnity() throws Exception {
        start();
        resume();
        String clientId = TTPUtils.getTTClientId(storage);
        // forgetUser replaces the client id; the forget request carries the new client id with the
        // same user id.
        consent.forgetUser();
        await(() -> unity("OnForgetMe"));
        assertNotEquals(clientId, TTPUtils.getTTClientId(storage));
        JSONObject sent = posted("/privacy/forget/v1/google/" + APP);
        assertEquals(consent.getTTID(), sent.getString("userId"));
        assertEquals(TTPUtils.getTTClientId(storage), sent.getString("ttClientId"));
    }

    @Test
    public void ccpaConsentFromTheServerIsKeptAndTheUsersIsSent() throws Exception {
        // The server answers CCPA with PA already set, so nothing goes to /privacy/ccpa/ until the
        // consent is changed.
        host.server.setPrivacy(APP, "CCPA", "PA");
        start();
        resume();
        assertTrue(consent.isCcpaJurisdiction());
        assertEquals(ConsentType.PA, consent.getConsent());
        assertTrue(host.server.requests("/privacy/ccpa/").isEmpty());

        consent.setConsent(ConsentType.NPA);
        JSONObject sent = posted("/privacy/ccpa/v1/google/" + APP);
        assertEquals("NPA", sent.getString("consentMode"));
        assertEquals("CCPA", sent.getString("jurisdiction"));
    }

    @Test
    public void privacySettingsOpenOnlyForPaOrNpa() throws Exception {
        start();
        resume();
        // With the consent from a default answer, no settings dialog opens.
        consent.showPrivacySettings();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        setUp();
        // With a NONE jurisdiction and PA the settings form opens, and its NPA answer is applied.
        host.server.setPrivacy(APP, "NONE", "PA");
        start();
        resume();
        consent.showPrivacySettings();
        form(formUrl()).postMessage("{\"type\":\"consent\",\"consent\":\"NPA\"}");
        await(() -> consent.getConsent() == ConsentType.NPA);
        assertFalse(consent.isGdprJurisdiction());
    }

    @Test
    public void stoppingWithoutUserIdSchedulesTheWorkerAndTheTimerKeepsAsking() throws Exception {
        // The first resume fails, leaving no user id.
        host.server.set(APP, "privacyStatus", "503");
        start();
        resume();
        host.server.set(APP, "privacyStatus", null);
        // WorkManager runs the work once the network is validated.
        ConnectivityManager connectivity = host.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // onStop with no stored user id schedules the WorkManager job, which fetches the id once
        // the network above counts as validated.
        host.lifecycle().onStop();
        await(() -> storage.getString("userId") != null);
        assertEquals(Set.of(storage.getString("userId")), host.server.userIds());
        assertEquals(TTPUtils.getTTClientId(storage), posted("/privacy/remote-config/").getString("ttClientId"));

        // The running service still has no TTID; one run of the timer task makes it ask again.
        assertNull(consent.getTTID());
        new UserIdTimerTask(consent).run();
        await(() -> consent.getTTID() != null);
    }

    @Test
    public void umpRequiredShowsItsFormWhoseChoiceIsTheConsent() throws Exception {
        // REQUIRED hands the form to UMP, whose stubbed choice yields PA without a TTP dialog.
        UserMessagingPlatform.getConsentInformation(null).setStatusAfterUpdate(ConsentInformation.ConsentStatus.REQUIRED);
        host.server.setPrivacy(APP, "GDPR", "UNKNOWN");
        start();
        host.lifecycle().onResume();
        await(() -> consent.getConsent() == ConsentType.PA);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(consent.canTrackUser());
    }

    @Test
    public void umpObtainedConsentComesFromItsPurposesOverTheServers() throws Exception {
        UserMessagingPlatform.getConsentInformation(null).setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        // With UMP consent obtained, the stored IABTCF purpose string, which lacks consent for the
        // first purpose, outweighs the server's PA.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("IABTCF_PurposeConsents", "0111").commit();
        host.server.setPrivacy(APP, "GDPR", "PA");
        start();
        resume();
        assertEquals(ConsentType.NPA, consent.getConsent());
        assertFalse(consent.canTrackUser());
    }

    @Test
    public void aPendingFailedSendGoesBeforeTheConsentRequest() throws Exception {
        // A flag left by an earlier failed CCPA send makes the resend go out first, before the
        // remote-config request.
        storage.setBoolean("failedServerDataCcpa", true);
        start();
        resume();
        List<String> paths = host.server.requests("/privacy/").stream().map(r -> r.path()).collect(Collectors.toList());
        assertEquals(List.of("/privacy/ccpa/v1/google/" + APP, "/privacy/remote-config/v1/google/" + APP), paths);
    }

    @Test
    public void aNoneJurisdictionHasConsentWhileTheTypeIsUnknown() throws Exception {
        start();
        // Before any answer, the default state gives no consent.
        assertFalse(consent.hasConsent());

        setUp();
        // A cached NONE jurisdiction grants consent at start, before any resume, while the consent
        // type stays UNKNOWN and no form is shown.
        storage.setString("cachedJurisdiction", "NONE");
        host.server.setPrivacy(APP, "NONE", "UNKNOWN");
        start();
        assertTrue(consent.hasConsent());
        host.lifecycle().onResume();
        await(() -> unity("OnConsentFormType none"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ConsentType.UNKNOWN, consent.getConsent());
    }
}
