/*
 * Lets rewarded ads fall back to an interstitial, shown in a given TTPInterstitialRvMode.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Interstitials {
    boolean isReadyAsRVBackfill();

    boolean showAsRVBackfill(String location, TTPInterstitialRvMode mode);
}
