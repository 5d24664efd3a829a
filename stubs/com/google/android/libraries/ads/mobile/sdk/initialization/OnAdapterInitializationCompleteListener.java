// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): the
// initialization completion listener.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus initializationStatus);
}
