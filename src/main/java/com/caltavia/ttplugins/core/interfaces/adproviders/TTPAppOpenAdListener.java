/*
 * Callbacks of an app-open ad across loading, showing, clicks and closing, plus revenue data as
 * TTPILRDData; load time arrives as a Double.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAppOpenAdListener {
    void onLoaded(TTPAd ad, Double loadTime);

    void onFailedToLoad(TTPAd ad, String error);

    void onShowFailed(String error);

    void onShown(TTPAd ad);

    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);
}
