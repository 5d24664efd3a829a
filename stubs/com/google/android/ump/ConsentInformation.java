// Stand-in for the Google User Messaging Platform SDK (not served by any registry): the consent
// status. It is UNKNOWN until requestConsentInfoUpdate sets it to the host-settable outcome
// (NOT_REQUIRED by default); an OBTAINED status is kept by later updates. A form is available after
// an update whose status is not NOT_REQUIRED.
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private volatile int consentStatus = ConsentStatus.UNKNOWN;
    private volatile int statusAfterUpdate = ConsentStatus.NOT_REQUIRED;
    private volatile boolean updated;

    ConsentInformation() {}

    public int getConsentStatus() { return consentStatus; }

    /** Host control: sets the status now. */
    public void setConsentStatus(int status) { consentStatus = status; }

    /** Host control: the status the next requestConsentInfoUpdate gives. */
    public void setStatusAfterUpdate(int status) { statusAfterUpdate = status; }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        UserMessagingPlatform.post(() -> {
            if (consentStatus != ConsentStatus.OBTAINED) consentStatus = statusAfterUpdate;
            updated = true;
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public boolean isConsentFormAvailable() { return updated && consentStatus != ConsentStatus.NOT_REQUIRED; }

    /** Back to UNKNOWN, as before any update. */
    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        updated = false;
    }
}
