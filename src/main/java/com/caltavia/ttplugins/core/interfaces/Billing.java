package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;

/** Supplied by the game when it sells a no-ads item. */
public interface Billing {
    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);

    boolean isNoAdsItemPurchased();
}
