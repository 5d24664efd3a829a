/*
 * App-open ad: loads with an activity and key, reports through its listener, shows on an activity,
 * and takes a preload count.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPAd {
    void loadAd(Activity activity, String key);

    void setAdListener(TTPAppOpenAdListener listener);

    void show(Activity activity);

    void setPreloadNumOfAds(int preloadNumOfAds);
}
