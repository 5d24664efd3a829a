/*
 * Contract for the provider that loads and shows interstitials. TTPInterstitialImpl sets itself as
 * the listener, passes the mode, starts caching, and shows only once loaded reports true.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

public interface TTPInterstitialsProvider {
    boolean loaded();

    void setConfiguration(TTPInterMode mode);

    void setListener(TTPInterstitialEventsListener listener);

    void show(String location);

    /**
     * This overload runs when the interstitial stands in for a rewarded ad.
     */
    void show(String location, TTPInterstitialRvMode mode);

    void startCaching();
}
