/*
 * Privacy service: current ConsentType, CCPA check and version. Listener hears each consent
 * update; ConsentFormListener hears before a consent form is shown.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.ConsentType;

public interface PrivacySettings {
    void addListener(Listener listener);

    ConsentType getConsent();

    boolean isCcpaJurisdiction();

    String getVersion();

    interface Listener {
        void onConsentUpdate();
    }

    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }
}
