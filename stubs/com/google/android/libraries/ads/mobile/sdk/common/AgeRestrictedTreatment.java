// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): how requests
// treat the user's age.
package com.google.android.libraries.ads.mobile.sdk.common;

public enum AgeRestrictedTreatment {
    UNSPECIFIED,
    CHILD
}
