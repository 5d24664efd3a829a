/*
 * Rewarded-video events, keyed by the ad network's name as a plain string. The show, failed-show
 * and close events also carry the location, and impression-level data arrives as a raw JSONObject.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedVideoEventsListener {
    void onAdShown(String adNetwork, String location);

    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdFailedToShow(String adNetwork, String error, String location);

    void onAdClicked(String adNetwork);

    void onAdClosed(String adNetwork, String location);

    void onAdRevenueReceived(double revenue);

    void disableAd();

    void onILRD(JSONObject ilrd);
}
