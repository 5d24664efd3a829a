// Stand-in for the Google Mobile Ads SDK (not served by any registry): the preloader callback.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    /** responseInfo may be null. */
    public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {}

    public void onAdFailedToPreload(String preloadId, AdError adError) {}

    public void onAdsExhausted(String preloadId) {}
}
