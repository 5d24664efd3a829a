package com.caltavia.ttplugins.core.interfaces;

import java.util.List;

/** Supplied by the game when it reports ad health events. */
public interface TTPIHealthEventsManager {
    void setBannersKey(String key);

    void setRvKey(String key);

    void setRVWaterfall(List<String> waterfall);
}
