/*
 * Drives Google's UMP consent flow for GDPR. prepare runs once: on the UI thread it requests a
 * consent info update and loads the form when one is available, and every outcome ends in
 * setReady, which raises ready and runs onReady. The consent and privacy-options forms are then
 * shown on the UI thread, and on dismissal the consent type is re-read from the TCF purpose string
 * and stored in consentState as GDPR. The consent mode and the consent type are both derived from
 * that stored string, never from the forms' callbacks.
 */
package com.caltavia.ttplugins.privacysettings.providers;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.privacysettings.consent.CachedConsentState;
import com.caltavia.ttplugins.privacysettings.consent.PrivacySettingsDelegate;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google's User Messaging Platform: its consent status and form (GDPR). The user's choice is read
 * from the TCF purpose consents UMP stores in the default shared preferences.
 */
public class UmpConsentProvider extends ConsentProvider {
    public volatile boolean consentFormRequired;
    public volatile ConsentForm consentForm;
    public volatile boolean inUse;
    public volatile ConsentInformation consentInformation;
    public volatile boolean ready;
    private final Runnable onReady;
    /**
     * Compare-and-set on this flag lets only the first prepare call, from whichever thread, start
     * the UMP request.
     */
    private final AtomicBoolean prepared = new AtomicBoolean();

    public UmpConsentProvider(TTPAppInfo appInfo, CachedConsentState consentState, String store, Runnable onReady) {
        super(appInfo, consentState);
        this.onReady = onReady;
    }

    /** Once: updates the consent information and loads the form if there is one; ready then, failed or not. */
    public void prepare() {
        if (!prepared.compareAndSet(false, true)) return;
        Activity activity = appInfo.getActivity();
        activity.runOnUiThread(() -> {
            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // audience must be assigned before prepare, because this task reads its under-age flag
            // to tag the request.
            ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(audience.isUnderAge()).build();
            // The form loading, the form load failing, no form being available and the update
            // failing all end in setReady.
            consentInformation.requestConsentInfoUpdate(activity, parameters, () -> {
                if (consentInformation.isConsentFormAvailable()) {
                    UserMessagingPlatform.loadConsentForm(activity, form -> {
                        consentForm = form;
                        setReady();
                    }, formError -> setReady());
                } else {
                    setReady();
                }
            }, formError -> setReady());
        });
    }

    private void setReady() {
        // ready is set before onReady runs, so the callback already sees the provider as ready.
        ready = true;
        onReady.run();
    }

    public void showConsentForm() {
        Activity activity = appInfo.getActivity();
        // The dismissal callback does not look at formError: it clears consentFormRequired and
        // re-reads the consent either way.
        activity.runOnUiThread(() -> consentForm.show(activity, formError -> {
            consentFormRequired = false;
            consentState.setConsent(getConsentType(), JurisdictionType.GDPR);
        }));
    }

    public void showPrivacySettings(String url, PrivacySettingsDelegate delegate) {
        Activity activity = appInfo.getActivity();
        activity.runOnUiThread(() -> UserMessagingPlatform.showPrivacyOptionsForm(activity,
                formError -> consentState.setConsent(getConsentType(), JurisdictionType.GDPR)));
    }

    /** 2: personalised ads (TCF purposes 1, 3 and 4 granted), 4: no choice stored, 3: any other choice. */
    public int getConsentMode() {
        String purposes = getPurposeConsents();
        if (purposes == null) return 4;
        return purposes.matches("1.11.*") ? 2 : 3;
    }

    /** TCF purpose 1: storing and reading information on the device. */
    public boolean hasUserGrantedConsentToPersonalData() {
        String purposes = getPurposeConsents();
        // The first character is purpose 1; a null or empty string yields false.
        return purposes != null && purposes.startsWith("1");
    }

    private ConsentType getConsentType() {
        // Mode 4 means no TCF string is stored, which counts as UA for an under-age audience and
        // UNKNOWN otherwise; mode 3 falls to the default NPA.
        switch (getConsentMode()) {
            case 2:
                return ConsentType.PA;
            case 4:
                return audience.isUnderAge() ? ConsentType.UA : ConsentType.UNKNOWN;
            default:
                return ConsentType.NPA;
        }
    }

    private String getPurposeConsents() {
        return PreferenceManager.getDefaultSharedPreferences(appInfo.getActivity()).getString("IABTCF_PurposeConsents", null);
    }
}
