/*
 * Banner ad: resume and pause, size and unit id changes flagged by whether remote config came
 * first, its view and listener, an adaptive size as a width and height pair, and show and hide
 * notices.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

public interface TTPBannerAd extends TTPAd {
    void onResume();

    void onPause();

    void setAdSize(TTPAdSize adSize, boolean hadPriorRemoteConfig);

    void setAdUnitId(String adUnitId, boolean hadPriorRemoteConfig, boolean isShown);

    View getAdView();

    void setListener(TTPBannerAdListener listener);

    Pair<Integer, Integer> getAdaptiveBannerSize();

    void notifyHide();

    void notifyShow();
}
