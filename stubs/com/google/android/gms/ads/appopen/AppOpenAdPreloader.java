// Stand-in for the Google Mobile Ads SDK (not served by any registry): the app open ad preloader
// (buffers filled on the main looper).
package com.google.android.gms.ads.appopen;

import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public final class AppOpenAdPreloader {
    private static final StandInAds.Preloader<AppOpenAd> PRELOADER = new StandInAds.Preloader<>(AppOpenAd::new);

    private AppOpenAdPreloader() {}

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        PRELOADER.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return PRELOADER.isAdAvailable(preloadId); }

    public static AppOpenAd pollAd(String preloadId) { return PRELOADER.pollAd(preloadId); }
}
