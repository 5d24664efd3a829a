// Stand-in for the Google Mobile Ads SDK (not served by any registry): the rewarded-ad preloader
// (buffers filled on the main looper).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public final class RewardedAdPreloader {
    private static final StandInAds.Preloader<RewardedAd> PRELOADER = new StandInAds.Preloader<>(RewardedAd::new);

    private RewardedAdPreloader() {}

    public static void start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        PRELOADER.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return PRELOADER.isAdAvailable(preloadId); }

    public static RewardedAd pollAd(String preloadId) { return PRELOADER.pollAd(preloadId); }

    public static void destroyAll() { PRELOADER.destroyAll(); }
}
