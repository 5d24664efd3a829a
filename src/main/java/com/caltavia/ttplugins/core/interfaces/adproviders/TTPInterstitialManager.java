/*
 * Contract for an interstitial manager that takes a mode, caches and shows an ad, and reports
 * which ad it showed.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;

public interface TTPInterstitialManager {
    boolean isLoaded();

    TTPAd getShownInterstitial();

    void setConfiguration(TTPInterMode mode);

    void show();

    void startCaching();

    void disable();
}
