/*
 * Rewarded ad service; setInterstitialService supplies the Interstitials used for backfill.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface RewardedAds {
    boolean isReady();

    boolean show(String location);

    void setInterstitialService(Interstitials interstitials);

    boolean isViewVisible();
}
