/*
 * Callback told whether the no-ads item has been purchased.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
