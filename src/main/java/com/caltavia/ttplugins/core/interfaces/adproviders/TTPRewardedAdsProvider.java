/*
 * Contract for a rewarded-ad source: set the event and reward listeners and a mode, start caching,
 * then show at a location once loaded is true.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

public interface TTPRewardedAdsProvider {
    void setListener(TTPRewardedVideoEventsListener listener);

    void setRewardListener(TTPEarnedRewardListener listener);

    void setConfiguration(TTPRvMode mode);

    void startCaching();

    boolean loaded();

    void show(String location);
}
