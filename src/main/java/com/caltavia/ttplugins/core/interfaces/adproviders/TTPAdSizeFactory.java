/*
 * Builds TTPAdSize values: standard sizes are picked from the screen width in dp, and adaptive
 * sizes are taken from the banner ad's width and height pair.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Pair;

public final class TTPAdSizeFactory {
    private TTPAdSizeFactory() {}

    /** The largest standard size that fits the screen width; landscape screens are measured the same way. */
    public static TTPAdSize createGenericAdSize(Activity activity, boolean landscape) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Converts the width to dp: 1080 px at density 2.625 is about 411 dp, which falls through
        // to the 320x50 BANNER.
        float widthDp = metrics.widthPixels / metrics.density;
        if (widthDp >= 728) {
            return new TTPAdSize(728, 90, TTPAdSize.TTPAdSizeType.LEADERBOARD, false);
        }
        if (widthDp >= 468) {
            return new TTPAdSize(468, 60, TTPAdSize.TTPAdSizeType.FULL_BANNER, false);
        }
        // Any width below 468 dp, even one narrower than 320 dp, gets the 320x50 size.
        return new TTPAdSize(320, 50, TTPAdSize.TTPAdSizeType.BANNER, false);
    }

    public static TTPAdSize createAdaptiveBannersAdSize(TTPBannerAd bannerAd) {
        Pair<Integer, Integer> size = bannerAd.getAdaptiveBannerSize();
        // The pair's first value is used as width and the second as height.
        return new TTPAdSize(size.first, size.second, TTPAdSize.TTPAdSizeType.BANNER, true);
    }
}
