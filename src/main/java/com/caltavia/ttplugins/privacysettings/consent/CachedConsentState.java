/*
 * Holds the current consent type and jurisdiction in volatile fields and writes both to local
 * storage on every set. Sets made before serverLoadAttempted turns true are stored without telling
 * anyone. The two-argument setConsent marks the change as coming from the user.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The consent in force, kept in local storage; its listeners hear of each change once the server
 * load was attempted. The jurisdiction starts as the stored one, or GDPR (the strictest) on a
 * fresh install.
 */
public class CachedConsentState {
    public volatile ConsentType consentType = ConsentType.UNKNOWN;
    public volatile JurisdictionType jurisdiction;
    public final List<ConsentStateListener> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean serverLoadAttempted;
    public final TTPLocalStorage localStorage;
    public final AudienceInfo audience;

    public CachedConsentState(TTPLocalStorage localStorage, AudienceInfo audience) {
        this.localStorage = localStorage;
        this.audience = audience;
        String cached = localStorage.getString("cachedJurisdiction");
        // Any stored value is decided by JurisdictionType.fromString; only a missing value falls
        // back to GDPR.
        jurisdiction = cached != null ? JurisdictionType.fromString(cached) : JurisdictionType.GDPR;
    }

    public void setConsent(ConsentType consentType, JurisdictionType jurisdiction) {
        setConsent(consentType, jurisdiction, ConsentSource.User);
    }

    /**
     * synchronized keeps the field writes, storage writes and notifications of one set from
     * interleaving with those of another.
     */
    public synchronized void setConsent(ConsentType consentType, JurisdictionType jurisdiction, ConsentSource source) {
        this.consentType = consentType;
        this.jurisdiction = jurisdiction;
        localStorage.setString("psdkLocalConsentMode", consentType.toString());
        // The constructor reads this key back, so the jurisdiction survives a restart.
        localStorage.setString("cachedJurisdiction", jurisdiction.toString());
        if (serverLoadAttempted) {
            for (ConsentStateListener listener : listeners) {
                listener.onConsentStateChanged(source);
            }
        }
    }
}
