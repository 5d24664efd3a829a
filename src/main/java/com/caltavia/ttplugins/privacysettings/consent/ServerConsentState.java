package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

/** The last consent state the server gave, so that it is not sent back to it. */
public class ServerConsentState {
    public volatile ConsentType consentType;
    public volatile JurisdictionType jurisdiction;

    public void setConsent(ConsentType consentType, JurisdictionType jurisdiction) {
        this.consentType = consentType;
        this.jurisdiction = jurisdiction;
    }
}
