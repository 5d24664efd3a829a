// Stand-in for the Google Mobile Ads SDK (not served by any registry): the interstitial preloader
// (buffers filled on the main looper).
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public final class InterstitialAdPreloader {
    private static final StandInAds.Preloader<InterstitialAd> PRELOADER = new StandInAds.Preloader<>(InterstitialAd::new);

    private InterstitialAdPreloader() {}

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        PRELOADER.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return PRELOADER.isAdAvailable(preloadId); }

    public static InterstitialAd pollAd(String preloadId) { return PRELOADER.pollAd(preloadId); }

    public static void destroyAll() { PRELOADER.destroyAll(); }
}
