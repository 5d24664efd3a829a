/*
 * Network-level interstitial events carrying the ad network name: load, failure and show failure
 * with error text, show, click, close, ILRD as JSON, revenue as a double, and disableAd.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialEventsListener {
    void disableAd();

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdLoaded(String adNetwork);

    void onILRD(JSONObject ilrd);

    void onAdRevenueReceived(double revenue);

    void onAdClicked(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdFailedToShow(String adNetwork, String error);

    void onAdShown(String adNetwork);
}
