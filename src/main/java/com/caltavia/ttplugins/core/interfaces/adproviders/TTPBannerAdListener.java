/*
 * Per-ad banner callbacks for load, failure, show, click and close, revenue data and
 * disablePendingResponse; load time arrives as a Double.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPBannerAdListener {
    void disablePendingResponse();

    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onShown(TTPAd ad);

    void onFailedToLoad(TTPAd ad, String message);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onLoaded(TTPAd ad, Double timeInterval);
}
