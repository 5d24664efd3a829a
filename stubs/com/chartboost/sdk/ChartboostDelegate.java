// Stand-in for the Chartboost SDK 7.x/8.0.x static API (not served by any registry): the delegate
// receiving Chartboost callbacks.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didInitialize() {}

    public void didCacheInterstitial(String location) {}

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}

    public void willDisplayInterstitial(String location) {}

    public void didDisplayInterstitial(String location) {}

    public void didClickInterstitial(String location) {}

    public void didCloseInterstitial(String location) {}

    public void didDismissInterstitial(String location) {}
}
