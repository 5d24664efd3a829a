// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): the ad
// inspector's close listener.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface OnAdInspectorClosedListener {
    /** adError is null when the inspector closed normally. */
    void onAdInspectorClosed(AdError adError);
}
