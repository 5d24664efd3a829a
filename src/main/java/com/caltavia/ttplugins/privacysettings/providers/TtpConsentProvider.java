package com.caltavia.ttplugins.privacysettings.providers;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;

/** The TTP forms: the explicit GDPR form (useTtpPopups) or the game's own, and the settings page. */
public class TtpConsentProvider extends ConsentProvider {
    public volatile boolean consentFormNeeded;
    public final boolean useTtpPopups;

    public TtpConsentProvider(TTPAppInfo appInfo, CachedConsentState consentState, String store, boolean useTtpPopups) {
        super(appInfo, consentState);
        this.useTtpPopups = useTtpPopups;
    }
}
