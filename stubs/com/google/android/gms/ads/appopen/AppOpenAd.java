// Stand-in for the Google Mobile Ads SDK (not served by any registry): an app open ad; load answers
// on the main looper.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class AppOpenAd extends StandInAds.FullScreenAd {
    AppOpenAd(String adUnitId, ResponseInfo responseInfo) { super(adUnitId, responseInfo); }

    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback callback) {
        StandInAds.load(adUnitId, callback, AppOpenAd::new);
    }

    public void show(Activity activity) { showAd(null); }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
