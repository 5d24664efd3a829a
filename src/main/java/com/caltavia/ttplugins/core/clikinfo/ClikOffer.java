package com.caltavia.ttplugins.core.clikinfo;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

/** Supplied by the game when it runs an offer that counts watched ads. */
public interface ClikOffer {
    void trackAdWatched(TTPAdType adType);
}
