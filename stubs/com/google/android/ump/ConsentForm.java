// Stand-in for the Google User Messaging Platform SDK (not served by any registry): a loaded
// consent form. Showing it records consent (OBTAINED), stores the user's choice as the TCF purpose
// consents in the default shared preferences, and calls the dismissed listener with no error, on
// the main looper.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally. */
        void onConsentFormDismissed(FormError formError);
    }

    /** Host control: the user's choice, one character per TCF purpose ("1" granted); all granted by default. */
    public static volatile String purposeConsents = "11111111111";

    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) { this.consentInformation = consentInformation; }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.post(() -> {
            consentInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            activity.getSharedPreferences(activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE).edit()
                    .putString("IABTCF_PurposeConsents", purposeConsents).apply();
            listener.onConsentFormDismissed(null);
        });
    }
}
