/*
 * Base of the consent providers: it holds the app info and the cached consent state, and routes
 * the privacy settings page to the CCPA or GDPR jurisdiction. The analytics, audience, popup
 * notifier and both jurisdictions are public fields assigned after construction. The jurisdiction
 * the page uses is read from consentState at each call.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.consent.CcpaConsentJurisdiction;
import com.caltavia.ttplugins.privacysettings.consent.GdprConsentJurisdiction;
import com.caltavia.ttplugins.privacysettings.consent.PrivacySettingsDelegate;

/** Who asks the user for consent; the answers go to the consent state. */
public abstract class ConsentProvider {
    public final TTPAppInfo appInfo;
    public final CachedConsentState consentState;
    public Analytics analytics;
    public AudienceInfo audience;
    public PopupNotifier popupNotifier;
    /**
     * showPrivacySettings dereferences one of these two jurisdictions, so both must be assigned
     * before it is called.
     */
    public GdprConsentJurisdiction gdprJurisdiction;
    public CcpaConsentJurisdiction ccpaJurisdiction;

    protected ConsentProvider(TTPAppInfo appInfo, CachedConsentState consentState) {
        this.appInfo = appInfo;
        this.consentState = consentState;
    }

    /** The privacy settings page of the current jurisdiction; onClosed, if any, runs once it answered. */
    public void showPrivacySettings(String url, PrivacySettingsDelegate delegate, Runnable onClosed) {
        // Only CCPA picks the CCPA page; GDPR, any other value and a null jurisdiction all go to
        // the GDPR page.
        if (consentState.jurisdiction == JurisdictionType.CCPA) {
            ccpaJurisdiction.showPrivacySettings(url, onClosed);
        } else {
            gdprJurisdiction.showPrivacySettings(url, onClosed);
        }
    }
}
