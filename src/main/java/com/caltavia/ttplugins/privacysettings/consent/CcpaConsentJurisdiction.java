package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.TTPServiceManager;

/** CCPA: the user's choice (NPA: do not sell) sent to the privacy server. */
public class CcpaConsentJurisdiction extends ConsentJurisdiction {
    public volatile boolean sendingData;

    public CcpaConsentJurisdiction(TTPServiceManager.ServiceMap services, ConsentEventListener listener, String store, String serverDomain,
                                   CachedConsentState consentState, TTPConsent consent) {
        super(services, listener, store, serverDomain, consentState, consent);
    }

    /** A failed send is sent again by a later manageConsent. */
    public void sendDataToServer() {
        sendingData = true;
        new Thread(() -> {
            boolean sent = send("ccpa", data(), "failedServerDataCcpa");
            sendingData = false;
            if (sent) listener.onServerActionFinished();
        }).start();
    }
}
