// Stand-in for the Google Mobile Ads SDK (not served by any registry): an interstitial ad; load
// answers on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class InterstitialAd extends StandInAds.FullScreenAd {
    InterstitialAd(String adUnitId, ResponseInfo responseInfo) { super(adUnitId, responseInfo); }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        StandInAds.load(adUnitId, callback, InterstitialAd::new);
    }

    public void show(Activity activity) { showAd(null); }
}
