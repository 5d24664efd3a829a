/*
 * Hands out one mediation's banner, interstitial and rewarded providers, reports whether mediation
 * has started, and registers a TTPMediationListener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdProvider {
    TTPBannersAdProvider getBannersAdProvider();

    TTPInterstitialsProvider getInterstitialsProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    boolean isMediationInitiated();

    void register(TTPMediationListener listener);
}
