/*
 * Callbacks a rewarded ad reports through, from ad requests and loads to show, click, close,
 * revenue and impression-level data. Most of them carry the TTPAd involved, and several also carry
 * a key; readiness has its own pair of calls.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPRewardedAdsListener {
    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onShown(TTPAd ad);

    void sendAdRequest(String reason, String adRequestId);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String key);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onShowFailed(TTPAd ad, String error, String key);

    void onFailedToLoad(TTPAd ad, String error, String key, boolean inforEvent, boolean makeEcpmEmpty);

    void onLoaded(TTPAd ad, Double loadTime, String key, boolean inforEvent);

    void onAdIsReady(String key);

    void onAdIsNotReady(String error, String adNetworkName);

    void disableAd();

    void onAdRevenueReceived(double revenue);
}
