// Stand-in for the Google User Messaging Platform SDK (not served by any registry): the entry
// points: the consent information, loading the consent form and the privacy options form. Answers
// come on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {}

    static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    public static ConsentInformation getConsentInformation(Context context) { return CONSENT_INFORMATION; }

    /** A form when the consent information says one is available, else a FormError. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        post(() -> {
            if (CONSENT_INFORMATION.isConsentFormAvailable()) successListener.onConsentFormLoadSuccess(new ConsentForm(CONSENT_INFORMATION));
            else failureListener.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        });
    }

    /** Dismissed at once with no error; the consent status is kept. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> listener.onConsentFormDismissed(null));
    }
}
