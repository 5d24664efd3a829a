package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;

/**
 * GDPR: the user's consent and forget requests to the privacy server, and the answers of the
 * explicit consent form. Sends wait for the advertising id ("anonymous" when the device has none).
 */
public class GdprConsentJurisdiction extends ConsentJurisdiction {
    public volatile boolean sendingConsentData;
    public volatile boolean sendingForgetRequest;
    public volatile String advertisingId;
    public final Analytics analytics;
    public final AppsFlyer appsFlyer;

    public GdprConsentJurisdiction(TTPServiceManager.ServiceMap services, boolean noAdsPurchased, ConsentEventListener listener, String store,
                                   String serverDomain, CachedConsentState consentState, TTPConsent consent, ExplicitConsentForm explicitConsentForm) {
        super(services, listener, store, serverDomain, consentState, consent);
        analytics = services.getService(Analytics.class);
        appsFlyer = services.getService(AppsFlyer.class);
        explicitConsentForm.answerListener = answer -> onFormAnswer(answer, JurisdictionType.GDPR);
        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(appInfo.getActivity(), this::setAdInfo);
        if (adInfo != null) setAdInfo(adInfo);
    }

    private void setAdInfo(TTPAdvertisingIdClient.AdInfo adInfo) {
        advertisingId = adInfo.getId() == null || adInfo.isLimitAdTrackingEnabled() ? "anonymous" : adInfo.getId();
    }

    /** Run by SendConsentDataRunnable. */
    void sendConsentData() {
        boolean sent = send("consent", data("idfa", advertisingId, "consentFormVersion", consent.getVersion()), "failedServerData");
        sendingConsentData = false;
        if (sent) listener.onServerActionFinished();
    }

    /** A failed request is sent again by a later manageConsent; the user's own request (userRequest) is told to the game. */
    public void sendForgetRequest(boolean userRequest) {
        sendingForgetRequest = true;
        new Thread(() -> {
            boolean sent = send("forget", data("idfa", advertisingId), "failedServerForgetRequestSend");
            sendingForgetRequest = false;
            if (userRequest) listener.onForgetMe();
            if (sent) listener.onServerActionFinished();
        }).start();
    }
}
