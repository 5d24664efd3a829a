/*
 * One ad platform's entry point: its banner ad, interstitial and rewarded managers built around a
 * listener, and the platform name.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdsManager {
    TTPBannerAd getBannerAd();

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    String getAdPlatform();
}
