/*
 * Contract for a rewarded-video manager that caches, shows with a listener for the earned reward,
 * and reports the ad it showed.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

public interface TTPRewardedVideoManager {
    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean isLoaded();

    void show(TTPEarnedRewardListener listener);

    TTPAd getShownRewardedAd();
}
