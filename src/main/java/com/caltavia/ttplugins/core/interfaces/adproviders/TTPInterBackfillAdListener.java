package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** What the rewarded service hears from the interstitial shown as its backfill. */
public interface TTPInterBackfillAdListener {
    void onAdShownBFAD(String adNetwork);

    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdFailedToShow(String adNetwork);

    void onAdClosed(JSONObject ilrdData);

    void disableInters();

    void onInterRevenueReceived(Double revenue);

    void resetInterRevenue();
}
